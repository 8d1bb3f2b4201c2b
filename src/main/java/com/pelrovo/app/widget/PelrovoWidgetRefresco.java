/*
 * Broadcast receiver that calls PelrovoWidgets.refrescar for any intent it gets, catching every
 * exception so a failed refresh never escapes onReceive.
 */
package com.pelrovo.app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receptor que refresca los widgets al recibir su broadcast.
 */
public class PelrovoWidgetRefresco extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent intent) {
    try {
      PelrovoWidgets.refrescar(ctx);
    } catch (Exception e) {
      /* Cualquier fallo al refrescar se ignora. */
    }
  }
}
