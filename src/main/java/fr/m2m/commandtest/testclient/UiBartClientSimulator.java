/*
 * Builds the client window. On construction it asks for a root directory, then lays out a
 * connection row, a tree of .bart files with Refresh, Run and Stop Acq buttons, and a log console.
 * Each control is created by its getter on first use, so the layout code and BartClientSimulator's
 * listeners share one instance of each. FileTree shows the chosen directory through
 * FileSystemModel, which lists .bart files and directories and returns nodes that print as their
 * names; getSelectedFile hands the chosen file to the runner.
 */
package fr.m2m.commandtest.testclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileFilter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.DefaultCaret;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class UiBartClientSimulator extends JFrame {

    /**
     * Field initialisers run before the constructor body, so the directory chooser is shown and
     * this value is set before initAndShowFrame builds the tree from it. Cancelling the chooser
     * falls back to the platform's default directory.
     */
    private final String rootDirectory = getRootDirectory();
    private JTextField tfIPadress;
    private JTextField tfTCPport;
    private JButton jbConnect;
    private JButton jbDisconnect;
    private FileTree ftTestFile; // Must retrieve the default root directory from user
    private JButton jbRefresh;
    private JButton jbRunTest;
    private JButton jbStopAcquisition;
    private JTextArea jtaConsole;
    private JScrollPane jspConsole;
    private JButton jbClearConsole;

    /**
     * Same window with no suffix after the title.
     */
    public UiBartClientSimulator() {
        this("");
    }

    /**
     * The frame is built and made visible here, before any listener is attached.
     */
    public UiBartClientSimulator(String versionProtocol) {
        super("Bart Client Simulator " + versionProtocol);
        initAndShowFrame();
    }

    private String getRootDirectory() {
        // Get the rootDirectory
        JFileChooser jfc = new JFileChooser();
        jfc.setMultiSelectionEnabled(false);
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int choice = jfc.showOpenDialog(null);
        if (choice == JFileChooser.APPROVE_OPTION) {
            return jfc.getSelectedFile().getAbsolutePath();
        } else {
            return FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
        }
    }

    public JTextField getTfIPadress() {
        if (tfIPadress == null) {
            tfIPadress = new JTextField(15);
            tfIPadress.setText("127.0.0.1");
        }
        return tfIPadress;
    }

    /**
     * Holds 40200 by default; connect parses this text as the port and reports a non-number in a
     * dialog.
     */
    public JTextField getTfTCPport() {
        if (tfTCPport == null) {
            tfTCPport = new JTextField(8);
            tfTCPport.setText("40200");
        }
        return tfTCPport;
    }

    public JButton getJbConnect() {
        if (jbConnect == null) {
            jbConnect = new JButton("Connect");
            jbConnect.setEnabled(true);
        }
        return jbConnect;
    }

    /**
     * Starts disabled; the Connect handler enables it after a successful connect.
     */
    public JButton getJbDisconnect() {
        if (jbDisconnect == null) {
            jbDisconnect = new JButton("Disconnect");
            jbDisconnect.setEnabled(false);
        }
        return jbDisconnect;
    }

    public FileTree getFtTestFile() {
        if (ftTestFile == null) {
            ftTestFile = new FileTree(rootDirectory);
        }
        return ftTestFile;
    }

    public JButton getJbRefresh() {
        if (jbRefresh == null) {
            jbRefresh = new JButton("Refresh");
            jbRefresh.setEnabled(true);
        }
        return jbRefresh;
    }

    /**
     * Starts disabled, like Stop Acq, until a connect succeeds.
     */
    public JButton getJbRunTest() {
        if (jbRunTest == null) {
            jbRunTest = new JButton("Run");
            jbRunTest.setEnabled(false);
        }
        return jbRunTest;
    }

    public JButton getJbStopAcquisition() {
        if (jbStopAcquisition == null) {
            jbStopAcquisition = new JButton("Stop Acq");
            jbStopAcquisition.setEnabled(false);
        }
        return jbStopAcquisition;
    }

    public JTextArea getJtaConsole() {
        if (jtaConsole == null) {
            jtaConsole = new JTextArea();
            jtaConsole.setEditable(false);
            jtaConsole.setFont(new Font("Courier New", Font.BOLD, 13));
            // ALWAYS_UPDATE moves the caret to the end even when text is appended from a thread
            // other than the event thread, so the console follows the newest line.
            DefaultCaret caret = (DefaultCaret) jtaConsole.getCaret();
            caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        }
        return jtaConsole;
    }

    private JScrollPane getJspConsole() {
        if (jspConsole == null) {
            jspConsole = new JScrollPane(
                    getJtaConsole());
            jspConsole.setPreferredSize(new Dimension(650, 370));
            jspConsole.setBorder(
                    BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        }
        return jspConsole;
    }

    public JButton getJbClearConsole() {
        if (jbClearConsole == null) {
            jbClearConsole = new JButton("Clear log");
        }
        return jbClearConsole;
    }

    /**
     * The frame is fixed at 900 by 900 pixels, and closing it exits the JVM, which also ends a
     * command file thread that is still running.
     */
    private void initAndShowFrame() {
        getContentPane().setLayout(new BorderLayout());
        //Add panels
        getContentPane().add(getConnexionPanel(), BorderLayout.NORTH);
        getContentPane().add(getFileTreePanel(), BorderLayout.WEST);
        getContentPane().add(getConsolePanel(), BorderLayout.SOUTH);

        setSize(900, 900);
        setResizable(false);
        setVisible(true);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    private JPanel getConnexionPanel() {
        // Panel containing IP addresse and tcp port
        JPanel panel = new JPanel();
        // Left-aligned row with gaps of 20 pixels between groups and 10 above and below.
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 10));

        JPanel ipPanel = new JPanel();
        ipPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        ipPanel.add(new JLabel("@IP : "));
        ipPanel.add(getTfIPadress());

        JPanel portPanel = new JPanel();
        portPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        portPanel.add(new JLabel("port : "));
        portPanel.add(getTfTCPport());

        JPanel connectionPanel = new JPanel();
        connectionPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        connectionPanel.add(getJbConnect());
        connectionPanel.add(getJbDisconnect());

        panel.add(ipPanel);
        panel.add(portPanel);
        panel.add(connectionPanel);
        return panel;
    }

    private JPanel getFileTreePanel() {
        // Panel
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 10));
        // Content
        panel.add(getFtTestFile());
        panel.add(getButtonCommandPanel());
        return panel;
    }

    private JPanel getButtonCommandPanel() {
        JPanel panel = new JPanel();
        // Refresh, Run and Stop Acq are stacked top to bottom with 20 pixels between them.
        panel.setLayout(new BorderLayout(0, 20));
        panel.add(getJbRefresh(), BorderLayout.NORTH);
        panel.add(getJbRunTest(), BorderLayout.CENTER);
        panel.add(getJbStopAcquisition(), BorderLayout.SOUTH);
        return panel;
    }

    private JPanel getConsolePanel() {
        // Panel
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 10));
        // Content
        JPanel consolePanel = new JPanel();
        consolePanel.add(getJspConsole());
        JPanel clearButtonPanel = new JPanel();
        clearButtonPanel.add(getJbClearConsole());
        panel.add(consolePanel);
        panel.add(clearButtonPanel);
        return panel;
    }

    /**
     * Panel holding one scroll pane over a JTree; refresh replaces the model and the tree with new
     * ones and shows the new tree in the same scroll pane.
     */
    public class FileTree extends JPanel {

        private JTree fileTree;
        private FileSystemModel fileSystemModel;
        private final JTextArea fileDetailsTextArea = new JTextArea();
        private final String directory;
        private JScrollPane jsp;

        public FileTree(String directory) {
            this.directory = directory;
            fileDetailsTextArea.setEditable(false);
            create();
            display();
        }

        private void create() {

            fileSystemModel = new FileSystemModel(new File(directory));
            fileTree = new JTree(fileSystemModel);
            fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            fileTree.setEditable(false);
        }

        private JScrollPane getJsp() {
            if (jsp == null) {
                jsp = new JScrollPane();
            }
            return jsp;
        }

        private void display() {
            getJsp().setViewportView(fileTree);
            getJsp().setPreferredSize(new Dimension(650, 370));
            // A component has one parent, so adding the same scroll pane again on refresh moves it
            // to index 0 instead of adding a second copy.
            add(jsp, 0);
        }

        public void refresh() {
            create();
            display();
        }

        /**
         * Returns null when no node or a directory is selected, since isLeaf is false for null and
         * for directories.
         */
        public File getSelectedFile() {
            File file = (File) fileTree.getLastSelectedPathComponent();
            if (!fileSystemModel.isLeaf(file)) {
                return null;
            } else {
                return file;
            }
        }
    }

    /**
     * Tree model that lists the disk on every call instead of caching, so each query sees the
     * current contents. Listener methods store nothing, and the tree is not told about changes
     * until refresh builds a new one.
     */
    class FileSystemModel implements TreeModel {

        private final File root;

        /**
         * Accepts .bart files in any letter case and any directory except "System Volume
         * Information".
         */
        private final FileFilter bartFileFilter = (File pathname) -> {
            String name = pathname.getName().toLowerCase();
            return name.endsWith(".bart") || (pathname.isDirectory() && !("System Volume Information".equalsIgnoreCase(name)));
        };

        public FileSystemModel(File rootDirectory) {
            root = rootDirectory;
        }

        @Override
        public Object getRoot() {
            return root;
        }

        @Override
        public Object getChild(Object parent, int index) {
            File directory = (File) parent;
            File[] children = directory.listFiles(bartFileFilter);
            // Children come back as TreeFile so that the tree shows only the name; an index past
            // the current listing gives null.
            return children != null && index < children.length ? new TreeFile(directory, children[index].getName()) : null;
        }

        @Override
        public int getChildCount(Object parent) {
            File file = (File) parent;
            if (file.isDirectory()) {
                File[] fileList = file.listFiles(bartFileFilter);
                if (fileList != null) {
                    return fileList.length;
                }
            }
            return 0;
        }

        @Override
        public boolean isLeaf(Object node) {
            File file = (File) node;
            // Null is treated as a non-leaf, which lets getSelectedFile handle an empty selection.
            return (file == null) ? false : file.isFile();
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            File directory = (File) parent;
            File file = (File) child;
            File[] children = directory.listFiles(bartFileFilter);
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // Children are matched by name, since the tree's nodes are new TreeFile
                    // objects and not the File objects returned by the listing.
                    if (file.getName().equals(children[i].getName())) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public void valueForPathChanged(TreePath path, Object value) {
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
        }

        /**
         * File whose toString is its bare name, which JTree uses as the node label in place of the
         * full path.
         */
        private class TreeFile extends File {

            public TreeFile(File parent, String child) {
                super(parent, child);
            }

            @Override
            public String toString() {
                return getName();
            }
        }
    }
}
