/*
 * Confirm callback whose onSure does nothing until a subclass overrides it.
 */
package cn.allezo.meet.utils;

/**
 * 对话框确认回调，子类按需覆盖
 */
public class DialogCallback {

    public void onSure() {
    }
}
