/*
 * Shows the current subtitle cue over an ImageView by handing it, with a shared text paint,
 * alignment and padding, to a pluggable painter. The manager sets the painter and the cue.
 * setSubtitle only stores the cue and requests a redraw with postInvalidate, so a worker thread
 * may call it. Registered settings restyle the paint and trigger a redraw.
 */
package com.baidu.cyberplayer.subtitle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.baidu.cyberplayer.utils.SubtitleItem;

public class SubtitleView extends ImageView implements SubtitleSettings.SubtitleSettingsListener {

    private SubtitlePainter renderer;//字幕渲染
    private SubtitleItem currentSubtitle;
    private TextPaint textPaint;//字幕paint
    private int textAlign;//字幕对齐方式
    private int padding;//字幕的paddingleft和paddingright

	
	
    public SubtitleView(Context context) {
        super(context);

        initPaint(context);
    }


     /**
      * Defaults are scaled by display density: at density 2.0 the text is 44 px and the side
      * padding is 30 px.
      */
     private void initPaint(Context context) {
        textPaint = new TextPaint();

        //初始字幕颜色，大小，对齐方式，padding
        int color = Color.parseColor("#FFB5B5B5");
        textPaint.setColor(color);
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        float dimension = 22 * dm.density; //px，默认22号字体
        textPaint.setTextSize(dimension);
        textAlign = 0;
        padding = (int) (15 * dm.density);//px padding left and right
    }

    //生效字幕设置修改
    private void applySettings(SubtitleSettings settings) {
        // setTextSize takes pixels, so the font size from the settings is applied without the
        // density scaling that initPaint uses.
        textPaint.setColor(settings.getDisplayColor());
        textPaint.setTextSize(settings.getDisplayFontSize());
        textAlign = settings.getSubtitleAlign();
        padding = settings.getDisplayPadding();
    }
    /**
     * 注册设置，以监听参数修改
     */
    void registerSettings(SubtitleSettings settings) {
        settings.registerListener(this);
    }


    public interface SubtitlePainter {
        
        void draw(Canvas canvas, SubtitleItem subtitle, TextPaint paint, int subtitleAlign, int padding);
    }

    /**
     * 设置字幕的renderer
     */
    void setRenderer(SubtitlePainter renderer) {
        this.renderer = renderer;
    }

    /**
     * A null item clears the shown subtitle; the painter still receives null on the next draw.
     */
    void setSubtitle(SubtitleItem subtitleItem) {
        currentSubtitle = subtitleItem;
        postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        super.onDraw(canvas);
        // With no renderer, as for ASS/SSA files, nothing is drawn over the image.
        if (renderer != null) {
            renderer.draw(canvas, currentSubtitle, textPaint, textAlign, padding);
        }
    }

    @Override
    public void onSettingsChanged(SubtitleSettings settings) {
        applySettings(settings);
        // The shown subtitle is drawn again in the new style.
        postInvalidate();
    }
}
