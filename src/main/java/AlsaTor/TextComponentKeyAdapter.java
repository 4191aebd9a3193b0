package AlsaTor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

/*
 * Sets editable attribute of text component based on state of keys.
 * If the Alt key is down, then edits are not enabled; if the Alt key is
 * up, then edits are ensured to be enabled.
 */
class TextComponentKeyAdapter extends KeyAdapter
{
    JTextComponent jTextComponent;

    public TextComponentKeyAdapter(JTextComponent jTextComponent)
    {
        this.jTextComponent = jTextComponent;
    }

    public void keyPressed(KeyEvent e)
    {
        consumeAltKeys(e);
    }

    public void keyReleased(KeyEvent e)
    {
        consumeAltKeys(e);
    }

    /**
     * Runs on both press and release, so editability follows the Alt state after every key event.
     * The event is never consumed, so other listeners still receive it.
     */
    public void consumeAltKeys(KeyEvent e)
    {
        if (e.isAltDown())
        {
            jTextComponent.setEditable(false);
            // don't consume this event
        }
        else
        {
            jTextComponent.setEditable(true);
            // make the caret visible again
            Caret caret = jTextComponent.getCaret();
            caret.setVisible(true);

            // don't consume this event
        }
    }
}
