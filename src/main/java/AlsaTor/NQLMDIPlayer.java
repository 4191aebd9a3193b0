package AlsaTor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The modal player window used by NQLMDI for the play verb. Sampled audio plays
 * through a Clip, MIDI through the Sequencer; the window offers play and stop and
 * closes itself when playback reaches its end, so that show() returns.
 */
public class NQLMDIPlayer extends JDialog
{
    Clip       clip = null;
    Sequencer  sequencer = null;
    boolean    bStopped = false;     // set by the stop button, so a stop does not close the window
    String     sError = null;

    JButton    jButtonPlay = new JButton( "Play" );
    JButton    jButtonStop = new JButton( "Stop" );
    JLabel     jLabelFile = new JLabel( " " );

    class Actions implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            if( e.getSource() == jButtonPlay )
                start();
            else if( e.getSource() == jButtonStop )
            {
                bStopped = true;
                if( clip != null ) clip.stop();
                if( sequencer != null ) sequencer.stop();
            }
        }
    }

    public NQLMDIPlayer( Frame owner, String title )
    {
        super( owner, title, true );
        JPanel buttons = new JPanel();
        buttons.add( jButtonPlay );
        buttons.add( jButtonStop );
        getContentPane().add( jLabelFile, BorderLayout.NORTH );
        getContentPane().add( buttons, BorderLayout.SOUTH );
        Actions actions = new Actions();
        jButtonPlay.addActionListener( actions );
        jButtonStop.addActionListener( actions );
        addWindowListener( new WindowAdapter() {
            public void windowOpened( WindowEvent e ) { start(); }
            public void windowClosing( WindowEvent e ) { close(); }
        } );
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
    }

    /**
     * Loads the file: sampled audio first, else MIDI. Returns false (the reason in sError)
     * when it can be played neither way.
     */
    public boolean openFile( String path )
    {
        File file;
        try { file = new NQLStdFile( path ).getFileObj(); }
        catch( IOException e ) { sError = e.getMessage(); return false; }
        jLabelFile.setText( file.getName() );
        try
        {
            AudioInputStream ais = AudioSystem.getAudioInputStream( file );
            clip = AudioSystem.getClip();
            clip.open( ais );
            clip.addLineListener( new LineListener() {
                public void update( LineEvent e ) { if( e.getType() == LineEvent.Type.STOP ) ended(); }
            } );
        }
        catch( Exception e )
        {
            clip = null;
            try
            {
                sequencer = MidiSystem.getSequencer();
                sequencer.setSequence( MidiSystem.getSequence( file ) );
                sequencer.open();
                sequencer.addMetaEventListener( new MetaEventListener() {
                    public void meta( MetaMessage m ) { if( m.getType() == 47 ) ended(); }   // end of track
                } );
            }
            catch( Exception e2 )
            {
                if( sequencer != null ) sequencer.close();
                sequencer = null;
                sError = e2.getMessage() != null ? e2.getMessage() : e.getMessage();
                return false;
            }
        }
        pack();
        setLocationRelativeTo( getOwner() );
        return true;
    }

    /**
     * Shows the window and plays; returns once playback has ended or the window is closed.
     * Nothing is shown when no file could be opened.
     */
    public void show()
    {
        if( clip == null && sequencer == null )
            return;
        super.show();
    }

    void start()
    {
        bStopped = false;
        if( clip != null )
        {
            if( clip.getFramePosition() >= clip.getFrameLength() ) clip.setFramePosition( 0 );
            clip.start();
        }
        if( sequencer != null )
        {
            if( sequencer.getTickPosition() >= sequencer.getTickLength() ) sequencer.setTickPosition( 0 );
            sequencer.start();
        }
    }

    // Playback stopped: unless the stop button did it, the window closes.
    void ended()
    {
        if( !bStopped )
            SwingUtilities.invokeLater( new Runnable() { public void run() { close(); } } );
    }

    void close()
    {
        bStopped = true;
        if( clip != null ) clip.close();
        if( sequencer != null ) sequencer.close();
        dispose();
    }
}
