package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppCase;

public class LayaEngineTest extends AppCase {
    /** Without WebGL (stored by an earlier run) the native engine runs the game after the same update. */
    @Test
    public void nativeEngineRunsTheGameWithoutWebgl() {
        RuntimeEnvironment.getApplication().getSharedPreferences("wbb", Context.MODE_PRIVATE).edit().putString("webgl", "false").commit();
        ShadowBuild.setHardware("ranchu");
        host.start();
        assertEquals("为了获得最佳的游戏体验，建议请将qemu模拟器更新至最新", ShadowToast.getTextOfLatestToast());
        until("the engine's view", () -> logged("RunJS window[\"oldAddr\"]='ws://127.0.0.1:18081'"), 30000);
        assertTrue(logged("ssssssss http://127.0.0.1:18080/js/main.js ok"));
        assertTrue(logged("setParamExt {\"notchHeight\":0,\"xy\":1,\"package\":1,\"clientType\":1,\"versionTag\":\"ly\"}"));
        ViewGroup engine = (ViewGroup) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("engine stand-in\nhttp://127.0.0.1:34500/laya_native_index.html", ((TextView) engine.getChildAt(0)).getText().toString());
    }
}
