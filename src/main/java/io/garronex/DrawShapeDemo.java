/*
 * Demo screen with two CustomView instances. Three seconds after creation, a Handler on the main
 * thread's looper gives the first view a red background and passes the second a bitmap decoded
 * from the ic_qr_code drawable.
 */
package io.garronex;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import io.garronex.custom.CustomView;

public class DrawShapeDemo extends AppCompatActivity {
    private Context mContext;
    private CustomView pageView;
    private CustomView pageView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.drawable_shapes);
        pageView = (CustomView) findViewById(R.id.pageView);
        pageView2 = (CustomView) findViewById(R.id.pageView2);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                pageView.setBackgroundColor(Color.parseColor("#FF0000"));
                // invalidate asks the view to redraw so the new colour shows.
                pageView.invalidate();

                pageView2.setFillBMP(BitmapFactory.decodeResource(getResources(), R.drawable.ic_qr_code));
                // Redraws the second view with its new fill bitmap.
                pageView2.invalidate();
            }
        }, 3000);
    }
}
