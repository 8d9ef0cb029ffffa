/*
 * Stands in for the React Native host: the layout node type view managers are declared with. No
 * layout runs here, so it has no members.
 */
package com.facebook.react.uimanager;

public class LayoutShadowNode {}
