/*
 * Stand-in (stubs/) for the image library's image view, under the name that the app calls: own
 * code, with only the members that the app uses. It shows a resource image (res:///id) at once,
 * and loads any other URI's image off the main thread.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.drawee.a.a.a_2.a;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {
    private a.Controller controller;

    public SimpleDraweeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public a.Controller getController() {
        return controller;
    }

    public void setController(final a.Controller controller) {
        this.controller = controller;
        setImageDrawable(null);
        if ("res".equals(controller.uri.getScheme())) {
            setImageResource(Integer.parseInt(controller.uri.getLastPathSegment()));
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(controller.uri.toString()).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (SimpleDraweeView.this.controller == controller) {
                                setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (final IOException ex) {
                    Log.e("SimpleDraweeView", "The image can't be loaded: " + controller.uri, ex);
                }
            }
        });
    }
}
