package engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.jallabex.pjj.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowViewGroup;

import standin.host.AppCase;
import standin.host.HostWebView;

@Config(shadows = {HostWebView.class, KeyboardTest.Keyboard.class})
public class KeyboardTest extends AppCase {
    /** The soft keyboard: while up it covers the window's bottom `height` px (Robolectric's windows have none). */
    @Implements(RelativeLayout.class)
    public static class Keyboard extends ShadowViewGroup {
        static int height;

        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect frame) {
            super.getWindowVisibleDisplayFrame(frame);
            frame.bottom -= height;
        }
    }

    @Test
    public void keyboardOpenAndHeightReachThePage() {
        startGame();
        View layer = host.top().findViewById(R.id.layer);
        Keyboard.height = 200;
        layer.requestLayout();
        until("keyboard open", () -> ran("app.manager.event(\"onSoftKeyboard\", [true, 200])"), 2000);
        Keyboard.height = 0;
        layer.requestLayout();
        until("keyboard closed", () -> ran("app.manager.event(\"onSoftKeyboard\", [false, 0])"), 2000);
    }

    @Test
    public void keyboardIsMoreThanAFifthOfTheScreenAndReportedOnChange() {
        int[] bottom = {1000};
        View root = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect r) {
                r.set(0, 30, 600, bottom[0]);
            }
        };
        List<String> seen = new ArrayList<>();
        GlobalLayoutListener l = new GlobalLayoutListener(root, (open, high, original, top) -> seen.add(open + " " + high + " " + original + " " + top));
        l.onGlobalLayout();                 // not laid out yet
        root.layout(0, 0, 600, 1000);
        for (int b : new int[] {1000, 850, 600, 600, 550, 1000}) {
            bottom[0] = b;
            l.onGlobalLayout();
        }
        // 150 px (a navigation bar) is no keyboard; repeats are not reported
        assertEquals(List.of("true 400 1000 30", "true 450 1000 30", "false 0 1000 30"), seen);
    }

    @Test
    public void simulatorSigns() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("", CheckSimulator.isSimulator(app));
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Android");
        assertEquals("qemu,sdk", CheckSimulator.isSimulator(app));
        ShadowBuild.reset();
        ShadowBuild.setManufacturer("Genymotion");
        assertEquals("Genymotion,sdk", CheckSimulator.isSimulator(app));
    }
}
