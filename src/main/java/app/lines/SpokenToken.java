/*
 * Immutable wrapper around an int token: two instances are equal exactly when their tokens match,
 * the hash equals the token, and toString gives "Spoken(token=3)" for token 3.
 */
package app.lines;

public final class SpokenToken {
    public final int token;
    public SpokenToken(int input) {
        this.token = input;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SpokenToken)) {
            return false;
        }
        SpokenToken spoken = (SpokenToken) other;
        return this.token == spoken.token;
    }

    @Override
    public final int hashCode() {
        int start = this.token;
        return Integer.hashCode(start);
    }

    @Override
    public final String toString() {
        return "Spoken(token=" + this.token + ")";
    }
}
