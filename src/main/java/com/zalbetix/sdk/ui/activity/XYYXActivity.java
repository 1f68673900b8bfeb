package com.zalbetix.sdk.ui.activity;

/**
 * The SDK's screen, started by XYBaseImpl by class name with the SHOW_TAG_FRAGMENT tag
 * (31 login, 34 exit, 35 real name, 42 one-tap, 43 quick account, 48 user center); BaseActivity
 * shows the panel and returns the result under the same code.
 */
public class XYYXActivity extends BaseActivity {
}
