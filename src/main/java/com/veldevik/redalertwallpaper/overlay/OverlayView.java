/*
 * Screen-sized view that the service adds as the overlay window; each redraw, triggered by
 * animateBorder's postInvalidate, paints the service's shared border drawable onto its canvas.
 */
package com.veldevik.redalertwallpaper.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

class OverlayView extends View {
    final OverlayService service;

    public OverlayView(OverlayService service, Context context) {
        super(context);
        this.service = service;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        OverlayService.getBorderDrawable(service).draw(canvas);
    }

}
