package com.mitero.armyman.page;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.armyman.R;

/**
 * Shows one saved picture, the file at extra "path" (sent by EditorPage after a save and by the
 * My Creation tab). The back icon closes the page.
 */
public class HalfViewPage extends AppCompatActivity {

    ImageView pictureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_half_view);
        pictureView = findViewById(R.id.imgHalfView);
        pictureView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
        findViewById(R.id.imgPrv).setOnClickListener(v -> finish());
    }
}
