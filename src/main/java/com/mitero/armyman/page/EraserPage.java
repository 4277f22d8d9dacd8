package com.mitero.armyman.page;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.armyman.R;
import com.mitero.armyman.pack.PhotoEditView;

/**
 * Erases and repairs the photo handed over in eraserBitmap; it opens in erase mode. Apply puts
 * the edited bitmap back into eraserBitmap (and into CropPage.photoBitmap when the crop page
 * opened it) and returns RESULT_OK; back returns RESULT_CANCELED.
 */
public class EraserPage extends AppCompatActivity implements View.OnClickListener {

    public static Bitmap eraserBitmap;
    public static boolean fromCropPage;

    PhotoEditView editView;
    View eraseButton;
    View repairButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_eraser);
        editView = new PhotoEditView(this, eraserBitmap, (FrameLayout) findViewById(R.id.erContainer));
        editView.setup();
        eraseButton = findViewById(R.id.erErase);
        repairButton = findViewById(R.id.erRepair);
        int[] ids = {R.id.erBack, R.id.erUndo, R.id.erRedo, R.id.erApply, R.id.erErase, R.id.erRepair};
        for (int id : ids)
            findViewById(id).setOnClickListener(this);
        onClick(eraseButton);
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Size: the stroke width in px, the ring radius half of it. Offset: 2 px a step.
                if (seekBar.getId() == R.id.erSize) {
                    editView.paint.setStrokeWidth(Math.max(progress, 1));
                    editView.eraserRadius = Math.max(progress, 1) / 2f;
                } else {
                    editView.eraserOffset = progress * 2;
                }
                editView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        ((SeekBar) findViewById(R.id.erSize)).setOnSeekBarChangeListener(seekListener);
        ((SeekBar) findViewById(R.id.erOffset)).setOnSeekBarChangeListener(seekListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.erBack) {
            onBackPressed();
        } else if (id == R.id.erUndo) {
            editView.undo();
        } else if (id == R.id.erRedo) {
            editView.redo();
        } else if (id == R.id.erApply) {
            eraserBitmap = editView.bitmap;
            if (fromCropPage) {
                CropPage.photoBitmap = editView.bitmap;
                fromCropPage = false;
            }
            setResult(RESULT_OK);
            finish();
        } else {
            // Erase or repair: the chosen button is shown fully, the other dimmed.
            if (id == R.id.erErase)
                editView.setEraseMode();
            else
                editView.setRepairMode();
            eraseButton.setAlpha(id == R.id.erErase ? 1f : 0.4f);
            repairButton.setAlpha(id == R.id.erRepair ? 1f : 0.4f);
        }
    }
}
