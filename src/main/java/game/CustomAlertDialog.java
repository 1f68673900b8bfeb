/*
 * Shows a full-screen alert with one message and one button, then reports the button press to a
 * listener the caller supplies. The static showAlertDialog creates the dialog and calls showAlert,
 * which hides the system bars, stores the listener and calls show(). show() runs onCreate, which
 * inflates the layout and finds the text and button views, so the texts can only be set after
 * show() returns. A click dismisses the dialog before the listener runs, and a touch listener
 * shrinks the button while it is pressed.
 */
package game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.jallabex.notchlib.NotchScreenManager;
import com.jallabex.pjj.R;

public class CustomAlertDialog extends Dialog {
    private TextView mTipsView;
    private Button mBtn;
    private DialogInterface.OnClickListener mListener = null;


    public static void showAlertDialog(Context context, String tips, String btn, DialogInterface.OnClickListener listener) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.showAlert(tips, btn, listener);
    }


    private void showAlert(String tips, String btn, DialogInterface.OnClickListener listener) {

        //隐藏小白条（也就是底部虚拟按键栏）
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController != null) {
            // 隐藏导航栏，即小白条
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            // 设置底部导航栏的手势交互
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        mListener = listener;
        getWindow().setWindowAnimations(R.style.CustomDialogAni);
        show();
        // mBtn and mTipsView are assigned in onCreate, which show() triggers on first display;
        // moving these two calls above show() would dereference null.
        mBtn.setText(btn);
        mTipsView.setText(tips);

    }

    public CustomAlertDialog(Context context) {
        super(context, R.style.Splash);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        NotchScreenManager.getInstance().setNotDisplayInNotch(this);
        setContentView(R.layout.alert_dialog);
        mTipsView = findViewById(R.id.textView);
        mBtn = findViewById(R.id.button);

        // The dialog is dismissed first and the listener is then notified with which = 0; a null
        // listener just closes the dialog.
        mBtn.setOnClickListener(v -> {
            dismiss();
            if(mListener != null) {
                mListener.onClick(CustomAlertDialog.this, 0);
            }
        });



        // Scales the button to 90% on press and back to 100% on release, where the click is fired
        // by hand.
        mBtn.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mBtn.setScaleX(0.9f);
                mBtn.setScaleY(0.9f);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mBtn.setScaleX(1.0f);
                mBtn.setScaleY(1.0f);
                mBtn.performClick();
            }
            // Returning false lets the button's own touch handling still see the event; the release
            // is kept from it, as performClick has already run.
            return event.getAction() == MotionEvent.ACTION_UP;
        });
    }


}
