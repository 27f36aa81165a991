/*
 * Shows one of two child widgets depending on whether the screen is wider than it is tall,
 * checking again on every size query and event. updateWideState flips the wide flag only on a
 * strict change of orientation and writes a state code to GameMain on each flip. Size queries
 * report the active child. Events with the VIS or MOS codes, ALL and the recompute message reach
 * only the active child, and every other event reaches both. Both children are read and written
 * wide first, then narrow.
 */
package app.ui.widget2;

import Platform.Browser.C_Canvas;
import app.event.ActionCodes;
import app.expr.eval.Element2;
import app.format.Style;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.game.GameMain;
import app.serial.Widget;
import app.ui.widget.ProgressBarScore;
import app.serial.ObjectSerializer;

import java.io.IOException;

/**
 * Виджет для условного отображения.
 *
 */
public class SwitchingPane extends Widget
{
    private Widget wideView;
    private Widget narrowView;
    boolean wide;

    public SwitchingPane(Style style)
    {
        super(style);
        // Starts in wide mode until the first check.
        wide=true;
    }

    private void updateWideState()
    {
        // A square screen keeps the current mode, so equal sides never cause a switch.
        if(wide)
        {
            if(C_Canvas.screenSize.x < C_Canvas.screenSize.y)
            {
                // переключаемся на узколинейный режим
                wide=false;
                // GameMain.stateCode is written only on a switch: 86 when turning narrow and 87
                // when turning wide.
                GameMain.stateCode = 86;
            }
        }
        else
        {
            if(C_Canvas.screenSize.x > C_Canvas.screenSize.y)
            {
                // переключаемся на широколинейный режим
                wide=true;
                GameMain.stateCode = 87;
            }
        }
    }

    @Override
    public int getWidth()
    {
        // A size query can switch modes before the next event does.
        updateWideState();
        return wide?wideView.getWidth():narrowView.getWidth();
    }

    @Override
    public int getHeight()
    {
        updateWideState();
        return wide?wideView.getHeight():narrowView.getHeight();
    }

    @Override
    public synchronized void handleEvent(Element2 e)
    {
        // The superclass sees the event before the mode is checked again.
        super.handleEvent(e);
        updateWideState();
        Runnable restoreState=null;
        try
        {
            restoreState=e.createScroller(this);
            if(
                    e.code== ActionCodes.ACTION_UNDERSCORE_VIS ||
                            e.code== ActionCodes.ACTION_UNDERSCORE_MOS ||
                            e.type== ActionCodes.ACTION_ALL ||
                            e.type== ProgressBarScore.recomputeMessage)
            {
                if(wide) wideView.handleEvent(e);
                else narrowView.handleEvent(e);
            }
            else
            {
                // Other events go to the wide child first and then the narrow one, so both receive
                // them whatever the mode.
                wideView.handleEvent(e);
                narrowView.handleEvent(e);
            }
        }
        finally
        {
            if(restoreState!=null) restoreState.run();
        }
    }

    @Override
    public void readFields(VersionedReader in) throws IOException
    {
        // Wide child first, then narrow, matching writeFields.
        super.readFields(in);
        wideView = ObjectSerializer.read(in, container);
        narrowView = ObjectSerializer.read(in, container);
    }

    @Override
    public void writeFields(VersionedWriter out) throws IOException
    {
        super.writeFields(out);
        ObjectSerializer.write(out, wideView);
        ObjectSerializer.write(out, narrowView);
    }
}
