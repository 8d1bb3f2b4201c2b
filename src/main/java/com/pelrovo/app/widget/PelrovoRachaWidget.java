/*
 * Home-screen provider for the streak widget; every update hands context, manager and widget ids
 * to PelrovoWidgets.vuelca tagged "racha".
 */
package com.pelrovo.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Racha: la mejor racha activa y los hábitos de hoy marcados / total.
 */
public class PelrovoRachaWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    PelrovoWidgets.vuelca(ctx, mgr, ids, "racha");
  }
}
