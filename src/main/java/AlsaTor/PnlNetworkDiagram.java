package AlsaTor;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Vector;

import javax.swing.JPanel;

//*************************************************************************************************************************************************
// PnlNetworkDiagram - drawing area of DlgNetworkDiagram; keeps the nodes and links drawn on it and
// paints them again whenever the panel is painted
public class PnlNetworkDiagram extends JPanel
{
    private Vector shapes = new Vector();

    //*************************************************************************************************************************************************
    // PnlEllipse - an ellipse inside the box at x, y of size w by h
    protected void PnlEllipse( int x, int y, int w, int h)
    {
        shapes.addElement( new Ellipse2D.Double( x, y, w, h));
        repaint();
    }

    //*************************************************************************************************************************************************
    // PnlLineTo - a line from x1, y1 to x2, y2
    protected void PnlLineTo( int x1, int y1, int x2, int y2)
    {
        shapes.addElement( new Line2D.Double( x1, y1, x2, y2));
        repaint();
    }

    //*************************************************************************************************************************************************
    // paintComponent
    protected void paintComponent( Graphics g)
    {
        super.paintComponent( g);
        g.setColor( getForeground());
        Object[] all = shapes.toArray();
        for( int i = 0; i < all.length; i++)
        {
            ((Graphics2D) g).draw( (Shape) all[i]);
        }
    }
}
