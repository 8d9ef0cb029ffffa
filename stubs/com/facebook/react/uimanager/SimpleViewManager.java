/*
 * Stands in for the React Native host: the base of view managers whose views need no layout of
 * their own.
 */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends BaseViewManager<T, LayoutShadowNode> {}
