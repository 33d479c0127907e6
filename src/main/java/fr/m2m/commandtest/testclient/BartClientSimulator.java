/*
 * Runs a line-based TCP test session against a server from a Swing window: install wires each
 * button to connect, disconnect, run a selected command file, stop acquisition or clear the log.
 * Requests go through a PrintWriter subclass that prefixes "REQ_", appends CRLF, flushes and logs
 * the request with "< ", while answers come through BartBufferReader, whose readLine logs each
 * line with "> ". runCommandFile runs on a worker thread and pairs each command with
 * readServerAnswer inside a lock on this object, the same lock Disconnect takes, so a request and
 * its answer stay together. Two answer kinds carry a block of little-endian floats after their
 * text line, which readServerAnswer sizes from the numbers at the end of that line and prints as
 * text.
 */
package fr.m2m.commandtest.testclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class BartClientSimulator {

    /**
     * Console line cap: once the log holds this many lines, writeOnConsole drops the first line
     * before each append, so the log stays near this size.
     */
    private final static int LINE_MAX_COUNT = 1000;
    private final UiBartClientSimulator uiBartClientSimulator;
    /**
     * Set by the Connect and Disconnect handlers; runCommandFile checks it under the lock so that
     * no further commands are sent after a Disconnect.
     */
    private boolean isConnected = false;
    /**
     * Created by connect and closed by disconnect; in and out are built over this socket's
     * streams.
     */
    private Socket socket;
    private BartBufferReader in; // Buffer to manage both line reading mode and binaries read mode
    /**
     * Each write(String) on this writer sends one complete request line; see connect.
     */
    private PrintWriter out;

    /**
     * Building the UI opens a directory chooser and shows the frame, all before install adds any
     * listener.
     */
    public BartClientSimulator() {
        uiBartClientSimulator = new UiBartClientSimulator("(protocol v0.3)");
    }

    private UiBartClientSimulator getUi() {
        return uiBartClientSimulator;
    }

    /**
     * Listeners are added after the window is already visible, so a click before install returns
     * does nothing.
     */
    public static void main(String[] args) throws IOException {
        BartClientSimulator bcs = new BartClientSimulator();
        bcs.install();
    }

    // Handling Actions
    public void install() {

        getUi().getJbConnect().addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Get the TCP connection
                if (!isConnected) {
                    // connect returns false on a bad port number or a failed socket, leaving the
                    // buttons as they were so Connect can be retried.
                    isConnected = connect(getUi().getTfIPadress().getText(), getUi().getTfTCPport().getText());
                    if (isConnected) {
                        writeOnConsole("Connected");
                        getUi().getJbConnect().setEnabled(false);
                        getUi().getJbDisconnect().setEnabled(true);
                        getUi().getJbRunTest().setEnabled(true);
                        getUi().getJbStopAcquisition().setEnabled(true);
                    } else {
                        writeOnConsole("Not Connected");
                    }
                }
            }
        });

        getUi().getJbDisconnect().addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Waits for the exchange the runner thread is in, so each answer is read by the
                // thread that asked for it and the socket is not closed under the runner.
                synchronized (BartClientSimulator.this) {
                    if (isConnected) {
                        // The request goes out as "REQ_DISCONNECT()" and its answer line is read
                        // before the socket is closed; if that read fails, the error is shown and
                        // the close still happens.
                        out.write("DISCONNECT()");
                        try {
                            readServerAnswer();
                        } catch (IOException e1) {
                            JOptionPane.showMessageDialog(null, "Connection error : " + e1);
                        }
                        // disconnect returns the new connection state, false when the close worked
                        // and true when it threw; the buttons are reset in both cases.
                        isConnected = disconnect();
                        getUi().getJbConnect().setEnabled(true);
                        getUi().getJbDisconnect().setEnabled(false);
                        getUi().getJbRunTest().setEnabled(false);
                        getUi().getJbStopAcquisition().setEnabled(false);
                    }
                }
            }
        });

        getUi().getJbRefresh().addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // refresh builds a new model and tree from the root directory so that added or
                // removed .bart files show up; repaint and revalidate then lay out the panel
                // again.
                getUi().getFtTestFile().refresh();
                getUi().getFtTestFile().repaint();
                getUi().getFtTestFile().revalidate();
            }
        });

        getUi().getJbRunTest().addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getSelectedFile gives null both when nothing is selected and when a directory is
                // selected.
                if (getUi().getFtTestFile().getSelectedFile() == null) {
                    JOptionPane.showMessageDialog(null, "Please select a file.");
                } else {
                    // The file runs on its own thread because each command blocks on the server's
                    // answer; running it on the event thread would freeze the window. Run stays off
                    // until the file ends, so one file at a time uses the socket.
                    getUi().getJbRunTest().setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                runCommandFile(getUi().getFtTestFile().getSelectedFile());
                            } finally {
                                // Run comes back only while the connection is open, so after a
                                // Disconnect during the file it stays off.
                                getUi().getJbRunTest().setEnabled(isConnected);
                            }
                        }
                    }).start();
                }
            }
        });

        getUi().getJbStopAcquisition().addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sent as "REQ_STOP_TEST()"; this handler reads no answer.
                out.write("STOP_TEST()");
            }
        });

        getUi().getJbClearConsole().addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passing null empties the console.
                getUi().getJtaConsole().setText(null);
            }
        });
    }

    /**
     * Pass-through over the socket stream with no buffer of its own, so the text line and the
     * binary block that follows it are read from the same stream position.
     */
    private static class BartBufferReader extends InputStream {

        private final InputStream is;

        public BartBufferReader(InputStream is) {
            this.is = is;
        }

        @Override
        public int read() throws IOException {
            return is.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return is.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return is.read(b, off, len);
        }

        // Both line reading mode and binaries read mode
        public String readLine() throws IOException {
            // Builds the line one byte at a time, casting each byte to a char, so only one-byte
            // characters arrive as sent; for example the bytes "OK\r\n" give "OK" with the line
            // end removed.
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = read();
                if (c == -1) {
                    // End of stream before a line end
                    throw new IOException();
                }
                if (c == '\r') {
                    c = read();
                    if (c != '\n') {
                        // A CR must be followed by a LF
                        throw new IOException();
                    } else {
                        return sb.toString();
                    }
                } // A single LF also ends the line
                else if (c == '\n') {
                    return sb.toString();
                }
                sb.append((char) c);
            }
        }
    }

    private boolean connect(String ip, String port) {
        try {
            socket = new Socket(ip, Integer.parseInt(port));
            socket.setTcpNoDelay(true); // Send requests without delay
            in = new BartBufferReader(socket.getInputStream()) {

                // Every answer line is logged with "> " before it is returned; a failed read calls
                // close and rethrows the same exception.
                @Override
                public String readLine() throws IOException {
                    try {
                        String s = super.readLine();
                        writeInput(s);
                        return s;
                    } catch (IOException ioe) {
                        close();
                        throw ioe;
                    }
                }
            };

            // For example, write("STOP_TEST()") logs "< REQ_STOP_TEST()", then sends
            // "REQ_STOP_TEST()\r\n" and flushes at once, so the server has the request before the
            // answer is awaited.
            out = new PrintWriter(socket.getOutputStream()) {
                @Override
                public void write(String s) {
                    String req = "REQ_" + s;
                    writeOutput(req);
                    super.write(req + "\r\n");
                    flush();
                }
            };
            return true;
        } catch (NumberFormatException | IOException e) {
            JOptionPane.showMessageDialog(null, "Connection error : " + e);
            return false;
        }
    }

    /**
     * Closing the socket also closes its streams; the method returns false when all closes succeed
     * and true when any of them throws.
     */
    private boolean disconnect() {
        try {
            socket.close();
            out.close();
            in.close();
            return false;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Disconnection error : " + e);
            return true;
        }
    }

    /**
     * Each line is trimmed first. Empty lines and lines starting with '#' are skipped, and lines
     * starting with '%' are echoed after a blank line. SLEEP pauses, CONFIRM waits for a dialog,
     * and every other line is sent as a command with its answer read before the next line.
     */
    private void runCommandFile(File commandFile) {
        String[] commandFileContent = readCommandFile(commandFile);
        if (commandFileContent != null && commandFileContent.length > 0) {
            for (String s : commandFileContent) {
                s = s.trim();
                if (s.length() > 0 && (s.charAt(0) != '#' && s.charAt(0) != '%')) {

                    if (s.startsWith("SLEEP")) {
                        // Splitting on parentheses turns "SLEEP(500)" into "SLEEP" and "500", so
                        // the delay is parts[1] in milliseconds.
                        String[] parts = s.split("[()]");

                        try {
                            writeOnConsole(s);
                            // A missing or non-numeric delay throws an index or number exception,
                            // which the RuntimeException branch reports.
                            Thread.sleep(Integer.parseInt(parts[1]));
                        } catch (InterruptedException e) {
                            // Ignore
                        } catch (RuntimeException e) {
                            // A SLEEP line without a delay is reported and the file goes on
                            writeOnConsole("Bad delay");
                        }
                    } else {
                        if (s.startsWith("CONFIRM")) {
                            writeOnConsole(s);
                            // The worker thread waits here until the dialog is closed.
                            JOptionPane.showMessageDialog(null, "Please confirm to proceed.");
                        } else {
                            // A command and its answer form one exchange, which Disconnect waits
                            // for; after a Disconnect the rest of the file is not sent.
                            synchronized (this) {
                                if (!isConnected) {
                                    return;
                                }
                                out.write(s);
                                try {
                                    readServerAnswer();
                                } catch (IOException e) {
                                    writeOnConsole("IO Error");
                                    // The Disconnect handler runs on this thread while it still
                                    // holds the lock; the lock is reentrant, so the handler enters
                                    // it, sends DISCONNECT and closes the socket.
                                    getUi().getJbDisconnect().doClick();
                                    return;
                                }
                            }
                        }
                    }

                } else if (s.length() > 0 && (s.charAt(0) == '%')) {
                    writeOnConsole("\n" + s);
                }
            }
        }
    }

    /**
     * Blank lines are dropped while reading and the rest are joined with the platform line
     * separator, then split on it again. After a read failure a dialog is shown and null is
     * returned; an empty file yields one empty string, which runCommandFile skips.
     */
    private String[] readCommandFile(File commandFile) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(commandFile))) {
            String line = br.readLine();
            while (line != null) {
                if (line.trim().length() > 0) {
                    sb.append(line);
                    sb.append(System.lineSeparator());
                }
                line = br.readLine();
            }
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, "Read error : " + ioe);
            return null;
        }
        return sb.toString().split(System.lineSeparator());
    }

    /**
     * Reads one answer line. Only answers starting with the two ..._F[OK] prefixes are followed by
     * binary data; readLine has already logged every other answer. A failed read is shown and
     * rethrown so that runCommandFile can disconnect.
     */
    private void readServerAnswer() throws IOException {
        String answer = null;
        try {
            answer = in.readLine();
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, "Input error : " + ioe);
            throw ioe;
        }

        if (answer != null && answer.startsWith("ANS_GET_ASCAN_F[OK]")) {
            String[] ans = answer.split(" ");
            // The last space-separated field is the sample count; for example, a line ending in "
            // 256" leads to 256 * 4 = 1024 bytes to read.
            int nbSample = Integer.parseInt(ans[ans.length - 1]);
            byte[] byteArray = new byte[floatArraySize(nbSample)];
            ByteBuffer bb = ByteBuffer.wrap(byteArray);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int dataRead = 1;
            int offset = 0;
            // Reads until the array is full: once offset reaches the length, the request is for
            // zero bytes, read returns 0 and the loop ends.
            while (dataRead > 0) {
                dataRead = in.read(byteArray, offset, byteArray.length - offset);
                offset += dataRead;
            }

            // Each float is written with at most one decimal and a trailing space, so 2.46f
            // appears as "2.5 ".
            DecimalFormat df = new DecimalFormat("0.# ");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US)); // For having a "." decimal separator
            FloatBuffer floatBuffer = bb.asFloatBuffer();
            StringBuilder sb = new StringBuilder();
            floatBuffer.rewind();
            while (floatBuffer.hasRemaining()) {
                sb.append(df.format(floatBuffer.get()));
            }
            writeInput(sb.toString());
        } else {
            if (answer != null && answer.startsWith("ANS_GET_ALL_ASCAN_F[OK]")) {
                String[] ans = answer.split(" ");
                // The last two fields are the channel count and the depth; 2 channels of 100
                // samples read 2 * 100 * 4 = 800 bytes.
                int channelCount = Integer.parseInt(ans[ans.length - 2]);
                int depth = Integer.parseInt(ans[ans.length - 1]);

                // Size of the array to read is known in advance
                byte[] byteArray = new byte[floatArraySize(channelCount, depth)];
                ByteBuffer bb = ByteBuffer.wrap(byteArray);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                int dataRead = 1;
                int offset = 0;
                while (dataRead > 0) {
                    dataRead = in.read(byteArray, offset, byteArray.length - offset);
                    offset += dataRead;
                }

                DecimalFormat df = new DecimalFormat("0.# ");
                df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US)); // For having a "." decimal separator
                FloatBuffer floatBuffer = bb.asFloatBuffer();
                StringBuilder sb = new StringBuilder();
                floatBuffer.rewind();
                // Prints one channel per console line, with depth values on each.
                if (floatBuffer.hasRemaining()) {
                    for (int j = 0; j < channelCount; j++) {
                        for (int i = 0; i < depth; i++) {
                            sb.append(df.format(floatBuffer.get()));
                        }
                        sb.append("\n");
                    }
                }
                writeInput(sb.toString());
            }
        }
    }

    /**
     * Multiplies the 4 bytes of one float by every count. A negative count, or a product above
     * Integer.MAX_VALUE, turns into an IOException instead of a bad array size; counts 3 and 10
     * give 4 * 3 * 10 = 120.
     */
    private static int floatArraySize(int... counts) throws IOException {
        int size = Float.SIZE / Byte.SIZE;
        try {
            for (int count : counts) {
                if (count < 0) {
                    throw new IOException("Invalid sample count : " + count);
                }
                size = Math.multiplyExact(size, count);
            }
        } catch (ArithmeticException ae) {
            throw new IOException("Sample count too large", ae);
        }
        return size;
    }

    private void writeInput(String input) {
        writeOnConsole("> " + input);
    }

    private void writeOutput(String output) {
        writeOnConsole("< " + output);
    }

    /**
     * When the cap is reached, removes the first line up to and including its newline, then
     * appends s with a newline.
     */
    private void writeOnConsole(String s) {
        JTextArea textArea = getUi().getJtaConsole();
        if (textArea.getLineCount() >= LINE_MAX_COUNT) {
            try {
                textArea.replaceRange("", 0, textArea.getLineEndOffset(0));
            } catch (BadLocationException e) {
                throw new RuntimeException(e);
            }
        }
        StringBuilder sb = new StringBuilder(s);
        sb.append("\n");
        textArea.append(sb.toString());
    }
}
