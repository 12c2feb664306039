package app.lines;

import java.util.List;

public final class EmptyCallback implements j1.a_2 {
    public final int mode;


    public EmptyCallback(int mode) {
        this.mode = mode;
    }
    @Override
    public final Object c() {
        Z0.e_2 u = Z0.e_2.a;
        switch(mode) {
            case 0:
                break;
            default: {
                List options = SubtitleSettingsDialog.speeds;
                break;
            }
        }

        return u;
    }
}
