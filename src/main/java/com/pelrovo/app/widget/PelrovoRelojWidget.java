/*
 * Home-screen provider for the clock widget; every update hands context, manager and widget ids to
 * PelrovoWidgets.vuelca tagged "reloj".
 */
package com.pelrovo.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Reloj: pinta el widget de reloj con el mismo volcado que los demás.
 */
public class PelrovoRelojWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    PelrovoWidgets.vuelca(ctx, mgr, ids, "reloj");
  }
}
