/*
 * Builds a Swing frame around one JTextPane that loads a text file, lets the user edit it with
 * undo, redo and clipboard actions, and writes it back on Save. main stores the file name and then
 * calls setup, which creates the pane, reads the file into its document, builds the menus and
 * attaches listeners; setFileName must come first because fileInput reads _fileName. Document
 * listeners set a shared modified flag that drives the " *" title suffix and gates saving. An
 * undoable-edit listener feeds the shared UndoManager, which the Undo and Redo actions query to
 * enable and relabel themselves.
 */
package com.melnevan.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/** example/development text editor in java
 */
public class JEditor extends JFrame
{
   /**
    * The single editing component; _doc is its document.
    */
   JTextPane _textPane;
   /**
    * Monospaced 14-point attributes, applied to the pane and to every string fileInput inserts.
    */
   MutableAttributeSet _normalStyle;

   /**
    * Shared by fileInput, fileOutput and both document listeners; stays null until setup runs.
    */
   Document _doc = null;
   /**
    * Maps each text-component action's Action.NAME value to the action; filled by
    * createActionTable and read by getActionByName.
    */
   Hashtable _actions;
   /**
    * Path both read and written; null means the document shows a message and Save writes nothing.
    */
   String _fileName = null;

   protected UndoAction _undoAction;
   protected RedoAction _redoAction;
   /**
    * Shared by the undo listener and the Undo and Redo actions, which enable themselves from its
    * canUndo and canRedo.
    */
   protected UndoManager _undo = new UndoManager();
   protected SaveAction _saveAction;
   protected ExitAction _exitAction;
   /**
    * Set by any document change; cleared after loading and after a successful save.
    */
   protected boolean _fileModified = false;

   /**
    * Preferred size of the scroll pane, from which pack sizes the frame.
    */
   static final Dimension DEFAULT_DIMENSION = new Dimension(800, 400);

   public JEditor()
   {
      super("JEditor");
   }

   /**
    * A null name leaves the title as "JEditor"; otherwise the title shows the absolute path, and a
    * later setModified(true) appends " *" to it.
    */
   public void setFileName(String fileName)
   {
      _fileName = fileName;
      if (_fileName != null)
      {
         File test = new File(_fileName);
         setTitle("JEditor: " + test.getAbsolutePath());
      }
   }

   public void setup()
   {
      _textPane = new JTextPane();
      _doc = _textPane.getDocument();

      // Create a simple attribute set for the normal style of displayed text.
      // We will use a monospaced font, so we set those attributes here.
      _normalStyle = new SimpleAttributeSet();
   
      StyleConstants.setFontFamily(_normalStyle,"Monospaced");
      StyleConstants.setFontSize(_normalStyle,14);
      // With no selection, JTextPane applies these attributes as the input attributes, so typed
      // text is also monospaced.
      _textPane.setCharacterAttributes(_normalStyle, true);

      // Load the file contents into the editor document.
      fileInput(_doc);
   
      // Put the insertion point back at position zero and leave a
      // 5-point gap around the text.
      _textPane.setCaretPosition(0);
      _textPane.setMargin(new Insets(5, 5, 5, 5));

      JScrollPane scrollPane = new JScrollPane(_textPane);
      scrollPane.setPreferredSize(DEFAULT_DIMENSION);
     
      // Create the content pane.
      JPanel contentPane = new JPanel(new BorderLayout());
      contentPane.add(scrollPane, BorderLayout.CENTER);
      setContentPane(contentPane);

      // Must run before createEditMenu, which looks up cut, copy, paste and select-all by name in
      // this table.
      createActionTable(_textPane);
     
      JMenu fileMenu = createFileMenu();
      JMenu editMenu = createEditMenu();
      
      JMenuBar mb = new JMenuBar();
      mb.add(fileMenu);
      mb.add(editMenu);
      
      setJMenuBar(mb);
   
      // Listen for undoable edits and for document changes.
      _doc.addUndoableEditListener(new MyUndoableEditListener());
      // Both listeners are attached only after fileInput has filled the document, so the loaded
      // text neither becomes an undoable edit nor sets the modified flag.
      _doc.addDocumentListener(new MyDocumentListener());
      
      // Add some windows events handlers to the frame
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            // dispose fires windowClosed, which main's listener turns into process exit.
            dispose();
         }
         public void windowActivated(WindowEvent e)
         {
            // Each time the frame is activated, the text pane gets focus, so typing goes to the
            // text pane.
            _textPane.requestFocus();
         }
      });
      
      pack();
      setVisible(true);     
   }

   /**
    * Inserts each line as it is, blank lines included, and ends each with "\n" at a running
    * offset; lines "  a b ", "" and "c" give "  a b \n\nc\n", with pos going 0, 7, 8. A missing
    * file makes the FileReader constructor throw to the outer catch, leaving the document empty.
    */
   private void fileInput(Document doc) 
   {
   
      try 
      {
         if (_fileName == null) 
         {
            Debug.out(0, "JEditor.fileOutput: No fileName specified");
            doc.insertString(0, "JEditor.fileOutput: No fileName specified", _normalStyle);
         } 
         else 
         {
            FileReader fileReader = new FileReader(_fileName);
            BufferedReader bufferReader = new BufferedReader(fileReader);
   
            int pos = 0;
            String line = null;
            
            try 
            {
               while ((line = bufferReader.readLine()) != null) 
               {
                  line = line + "\n";
                  if (Debug.ON) Debug.out(0, "> " + line.length() + ":" + line);
                  doc.insertString(pos, line, _normalStyle);
                  // pos tracks the end of inserted text, so each line is appended after the
                  // previous one in the initially empty document.
                  pos += line.length();
               }
            } 
            catch (IOException io) {Debug.out(io);}
            // Runs even after a read error, so the flag is false and the title has no " *" once
            // loading stops.
            setModified(false);
            bufferReader.close();
         }
      } catch (Exception e) {Debug.out(e);}
   }

   /**
    * Returns early when nothing changed; otherwise overwrites the whole file with the document's
    * plain text through DefaultEditorKit.write. On any exception the flag stays set, so the title
    * keeps its " *", and a message tells that the file was not saved.
    */
   private void fileOutput() 
   {
      try 
      {
         EditorKit editKit = new DefaultEditorKit();
      
         if (!isModified()) 
         {
            Debug.out(0, "JEditor.fileOutput: File has not been modified.");
            return;
         }
   
         if (_fileName == null) 
         {
            Debug.out(0, "JEditor.fileOutput: No fileName specified");
         } 
         else 
         {
            FileWriter fileWriter = new FileWriter(_fileName);
            // len is the document's character count, written from offset 0.
            int len = _doc.getLength();
            editKit.write(fileWriter, _doc, 0, len);
            fileWriter.close();
            Debug.out("JEditor.fileOutput: Wrote " + len + " bytes to " + _fileName);
            setModified(false);
         }
      } catch (Exception e) {
         Debug.out(e);
         JOptionPane.showMessageDialog(this, "Could not save " + _fileName + "\n" + e.getMessage());
      }
   }
   
   /**
    * Stores the actions in fields before adding them, with a separator between Save and Exit.
    */
   protected JMenu createFileMenu() 
   {
      JMenu menu = new JMenu("File");
      
      _saveAction = new SaveAction(this);
      menu.add(_saveAction);
      
      menu.addSeparator();

      _exitAction = new ExitAction(this);
      menu.add(_exitAction);
      
      return menu;
   }

   /**
    * The undo and redo actions must exist before setup attaches MyUndoableEditListener, which
    * calls their update methods on every edit.
    */
   protected JMenu createEditMenu()
   {
      JMenu menu = new JMenu("Edit");

      // Undo and redo are actions of our own creation.
      _undoAction = new UndoAction(this);
      menu.add(_undoAction);

      _redoAction = new RedoAction(this);
      menu.add(_redoAction);

      menu.addSeparator();

      // These actions come from the default editor kit.
      // Get the ones we want and stick them in the menu.
      menu.add(getActionByName(DefaultEditorKit.cutAction));
      menu.add(getActionByName(DefaultEditorKit.copyAction));
      menu.add(getActionByName(DefaultEditorKit.pasteAction));
      
      menu.addSeparator();
      menu.add(getActionByName(DefaultEditorKit.selectAllAction));
      
      return menu;
   }
   
   /**
    * Later actions with the same name replace earlier ones in the table.
    */
   private void createActionTable(JTextComponent textComponent)
   {
      _actions = new Hashtable();
      Action[] actionsArray = textComponent.getActions();
      for (int i = 0; i < actionsArray.length; i++)
      {
         Action a = actionsArray[i];
         _actions.put(a.getValue(Action.NAME), a);
      }
   }

   private Action getActionByName(String name)
   {
      return (Action)(_actions.get(name));
   }

   /**
    * Keeps the title's " *" suffix in step with the flag: "JEditor: /tmp/a.txt" becomes "JEditor:
    * /tmp/a.txt *" on true, and false cuts the last two characters. The endsWith checks stop
    * repeated calls from stacking or over-trimming the suffix.
    */
   protected void setModified(boolean modified)
   {
      _fileModified = modified;
      String title = getTitle();
      int len = title.length();
      
      if (_fileModified)
      {
         if (!title.endsWith(" *")) setTitle(title+" *");
      }
      else
      {
         if (title.endsWith(" *")) setTitle(title.substring(0,len-2));
      }
   }

   protected boolean isModified()
   {
      return _fileModified;
   }
   
   // This one listens for edits that can be undone.
   protected class MyUndoableEditListener implements UndoableEditListener 
   {
         public void undoableEditHappened(UndoableEditEvent e)
         {
            // UndoManager.addEdit drops any edits that could have been redone, so both actions are
            // refreshed after it.
            _undo.addEdit(e.getEdit());
            _undoAction.updateUndoState();
            _redoAction.updateRedoState();
         }
   }
   
   /**
    * Any insert, removal or attribute change marks the file modified, including changes made by
    * undo and redo.
    */
   protected class MyDocumentListener implements DocumentListener
   {
      public void insertUpdate(DocumentEvent e){JEditor.this.setModified(true);}
      public void removeUpdate(DocumentEvent e){JEditor.this.setModified(true);}
      public void changedUpdate(DocumentEvent e){JEditor.this.setModified(true);}
   }
   
   /**
    * Starts disabled and takes its menu label from the UndoManager's undo presentation name
    * whenever an undo is possible.
    */
   static class UndoAction extends AbstractAction
   {
      private final JEditor editor;
      
      public UndoAction(JEditor editor)
      {
         super("Undo");
         this.editor = editor;
         setEnabled(false);
      }

      public void actionPerformed(ActionEvent e)
      {
         try
         {
            editor._undo.undo();
         }
         catch (CannotUndoException ex)
         {
            Debug.out(0, "JEditor: Unable to undo: ", ex);
         }
         // Undoing makes a redo possible, so both actions are refreshed whether or not the undo
         // succeeded.
         updateUndoState();
         editor._redoAction.updateRedoState();
      }

      protected void updateUndoState()
      {
         if (editor._undo.canUndo())
         {
            setEnabled(true);
            putValue(Action.NAME, editor._undo.getUndoPresentationName());
         }
         else
         {
            setEnabled(false);
            putValue(Action.NAME, "Undo");
         }
      }

  }

  /**
   * Mirrors UndoAction, using the redo side of the shared UndoManager.
   */
  static class RedoAction extends AbstractAction
  {
      private final JEditor editor;

      public RedoAction(JEditor editor)
      {
        super("Redo");
        this.editor = editor; 
        setEnabled(false);
      }

      public void actionPerformed(ActionEvent e)
      {
         try
         {
            editor._undo.redo();
         }
         catch (CannotRedoException ex)
         {
            Debug.out(0, "JEditor: Unable to redo: ", ex);
         }
         updateRedoState();
         // A redo makes an undo possible again, so the undo action is refreshed too.
         editor._undoAction.updateUndoState();
      }

      protected void updateRedoState()
      {
         if (editor._undo.canRedo())
         {
            setEnabled(true);
            putValue(Action.NAME, editor._undo.getRedoPresentationName());
         }
         else
         {
            setEnabled(false);
            putValue(Action.NAME, "Redo");
         }
      }
   }

   /**
    * Delegates to fileOutput, which itself skips unmodified documents and a null file name.
    */
   static class SaveAction extends AbstractAction
   {
      private final JEditor editor;

      public SaveAction(JEditor editor)
      {
         super("Save");
         this.editor = editor; 
         setEnabled(true);
      }

      public void actionPerformed(ActionEvent e)
      {
         try
         {
            Debug.out("JEditor: save file");
            editor.fileOutput();
         }
         catch (Exception ex)
         {
            Debug.out(ex);
         }
      }
   }

   static class ExitAction extends AbstractAction
   {
      private final JEditor editor;

      public ExitAction(JEditor editor)
      {
         super("Exit");
         this.editor = editor; 
         setEnabled(true);
      }

      /**
       * Unsaved changes are only reported through Debug.out; the frame is disposed either way,
       * which fires windowClosed.
       */
      public void actionPerformed(ActionEvent e)
      {
         try
         {
            if (editor.isModified()) 
            {
               Debug.out(0, "JEditor:  exit without saving the modified file.");
            }
            Debug.out("JEditor: Exit");

            editor.dispose();
         }
         catch (Exception ex)
         {
            Debug.out(ex);
         }
      }
   }

   /**
    * @param args - Filename
    */
   public static void main(String[] args) 
   {
      // args[0], when present, names the file to edit; without it the document shows the no-file
      // message.
      String fileName = null;
      Debug.setDebugOn(true);
      try 
      {
         if (args.length > 0) 
         {
            fileName = args[0];
         }
         JEditor editor = new JEditor();
         // Added before setup's own listener; windowClosed fires after dispose from either the
         // close box or Exit, and ends the process.
         editor.addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent e)
            {
               Debug.out(0, "windowClosing");
            }

            public void windowClosed(WindowEvent e)
            {
               Debug.out(0, "windowClosed");
               System.exit(0);
            }
         });

         // Must precede setup, because fileInput reads _fileName during setup.
         editor.setFileName(fileName);
         editor.setup();

      }
      catch (Exception e) {Debug.out(e);}
   } 
}
