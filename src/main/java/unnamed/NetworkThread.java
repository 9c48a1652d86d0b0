/*
 * Carries the game's text protocol over HTTP or a raw socket: one thread drains a shared static
 * send queue and, for serverType 3, a second thread reads the replies. Callers set serverType,
 * call buildUrl, then enqueue messages on the sender. run joins every queued message, and
 * sendRequest writes an optional level prefix, the encodeMessage bytes and a terminator.
 * readResponse parses a length-prefixed frame, stores embedded files, dispatches binary packets
 * and returns the decoded text for TokenReader.handleCommands. Connection, streams, buffers and
 * counters are static, so every instance shares one connection, and failures go through
 * handleError and closeStreams.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import fenmeRio.FenmeRio;

public class NetworkThread extends Thread
{
    static byte mode;
    /**
     * Level-prefix state: 1 means the next write must first send MainCanvas.levelText as a short,
     * and -1 means it was already sent on this connection. closeStreams and handleError turn -1
     * back into 1.
     */
    static byte pendingMode;
    /**
     * handleError switches to the main screen only while this is true, and clears it on doing so.
     */
    static boolean running = true;
    /**
     * Loop flag for run; shutdown clears it on the sender and wakes that thread so its wait ends
     * promptly.
     */
    boolean active = true;
    boolean sendMode; //=true,send;=false;read;
    /**
     * Transport selector read by buildUrl, openConnection, sendRequest, readResponse and
     * closeStreams. Values below 2 mean HTTP with one connection per request, 2 and above a
     * kept-open socket, and 3 also leaves reading to a separate read-mode thread.
     */
    static byte serverType = 0;

    /**
     * Shared by all instances: the socket types use streamConnection, the HTTP types
     * httpConnection, and both fill the two data streams.
     */
    private static StreamConnection streamConnection;
    private static DataInputStream inputStream;
    private static DataOutputStream outputStream;
    private static HttpConnection httpConnection;
    /**
     * Outgoing messages; run sends them all joined into one request, and flushQueue then removes
     * only the ones that were sent.
     */
    private static Vector sendQueue = new Vector(3, 1);

    static String serverAddress = "login.server.example:8338";
    /**
     * Target used by the connection code; buildUrl overwrites it per serverType, so before that
     * call it holds the bare address.
     */
    static String requestUrl = NetworkThread.serverAddress;
    private static long lastErrorReset;
    /**
     * Set at the start of every sendRequest, even one that fails; enqueue compares against it for
     * its 180000 ms stall check.
     */
    static long lastSendTime;
    /**
     * Error count used by handleError; resetErrorCount zeroes it at most once every 360000 ms (6
     * minutes).
     */
    private static byte errorCount;
    /**
     * Built by pollServer and resent by the idle sender loop while MainCanvas.screenState is 3;
     * null disables polling.
     */
    static String pollCommand;

    /**
     * Reused scratch buffer: it holds the type 2 request header when sending, and the length
     * digits and file header when reading.
     */
    private static StringBuffer sendBuffer = new StringBuffer();
    /**
     * Collects a proxy response header byte by byte until it ends with a blank line.
     */
    private static StringBuffer headerBuffer = new StringBuffer();
    /**
     * Number of messages joined into the last send, so flushQueue removes exactly those even if
     * more were queued meanwhile.
     */
    private static int queuedCount;
    /**
     * Name of the file entry being read, taken from between the first and last '=' of its header.
     */
    static String downloadName;

    /**
     * Reset to false at the start of each readResponse and set when the frame carries a file
     * entry, which also triggers the early text dispatch.
     */
    static boolean frameHasFiles = true;
    /**
     * Running sum of the body bytes counted by readResponse, added in its finally block.
     */
    static int totalBytesRead;

    /**
     * Indexed by a char's high nibble: encodeMessage keeps the low nibble and ORs in this entry.
     * decodeMessage does the same with decodeHighNibble, indexed by the received byte's high
     * nibble.
     */
    private static final byte[] encodeHighNibble = {-96, -96, -96, -80, -64, -48, -32, 16, -96, -96, -96, -96, -96, -96, -96, -96};
    private static final byte[] decodeHighNibble = {32, 112, 32, 32, 32, 32, 32, 32, 32, 32, 32, 48, 64, 80, 96, 32};

    /**
     * true makes run drain the send queue; false makes it loop on readResponse only.
     */
    NetworkThread(boolean isSendThread)
    {
        sendMode = isSendThread; //开启流程
    }

    static void clearPollCommand()
    {
        pollCommand = null;
    }

    static void buildUrl(String host)
    {
        if (serverType == 0)
        {
            requestUrl = host;
        }
        else if (serverType == 1)
        {
            requestUrl = new StringBuffer().append("http://").append(host).toString();
        }
        else if (serverType == 2)
        {
            requestUrl = new StringBuffer().append("POST http://").append(host).append(" /proxyserver HTTP/1.1\r\nContent-Length:").toString();
        }
        else if (serverType == 6)
        {
            requestUrl = new StringBuffer().append("CONNECT ").append(host).append(" HTTP/1.1\r\nUser-Agent: ").append("UGiA").append(" CMWAP ").append("Proxy\r\n\r\n").toString();
        }
        else
        {
            requestUrl = new StringBuffer().append("socket://").append(host).toString();
        }
    }

    static boolean reconnect()
    {
        return openConnection(serverType);
    }

    /**
     * Opens a socket and its two streams for the socket transports. Types 2 and 6 connect to a
     * fixed proxy endpoint and carry the real host in requestUrl's text, while other types open
     * requestUrl itself. On any exception it logs, runs handleError and closeStreams, and returns
     * false.
     */
    static boolean openConnection(int protocol)
    {
        try
        {
            if (protocol == 2 || protocol == 6)
            {
                new StringBuffer().append("socket").append("http://10.0.0.172:80".substring(4, 20)).toString();
                streamConnection = (StreamConnection)Connector.open(new StringBuffer().append("socket").append("http://10.0.0.172:80".substring(4, 20)).toString(), Connector.READ_WRITE, false);
            }
            else
            {
                streamConnection = (StreamConnection)Connector.open(requestUrl, Connector.READ_WRITE, false);
            }

            outputStream = streamConnection.openDataOutputStream();
            inputStream = streamConnection.openDataInputStream();

            // Type 6 sends its CONNECT request at once, before any payload.
            if (protocol == 6)
            {
                outputStream.write(requestUrl.getBytes());
                outputStream.flush();
            }

            // Type 2 sends the prefix after its request header, in sendRequest.
            if (pendingMode == 1 && protocol != 2)
            {
                // parseInt throws on a non-numeric levelText, which lands in the catch as a failed
                // open.
                outputStream.writeShort(Integer.parseInt(MainCanvas.levelText));
                pendingMode = -1;
            }

            return true;
        }
        catch (Exception e)
        {
            DialogForm.ignore(new StringBuffer().append("IoOpenEx:").append(e.toString()).toString());
            e.printStackTrace();
            handleError();
            closeStreams();
            return false;
        }
    }

    /**
     * Stops the sender: clears polling, clears active and notifies so a pending wait(500) returns,
     * then closes the streams, drops the sender reference and empties the queue.
     */
    public static void shutdown()
    {
        clearPollCommand();

        if (MainCanvas.sender != null)
        {
            MainCanvas.sender.active = false;

            // notifyAll needs the monitor, hence the synchronized block on the same object run
            // waits on.
            synchronized (MainCanvas.sender)
            {
                MainCanvas.sender.notifyAll();
            }
        }

        // receiver is stopped only for serverType 3.
        if (serverType == 3 && MainCanvas.receiver != null)
        {
            MainCanvas.receiver.active = false;
            MainCanvas.receiver = null;
        }

        closeStreams();
        MainCanvas.sender = null;
        BattleController.clearVector(sendQueue);
        Runtime.getRuntime().gc(); //notify GC
    }

    /**
     * Rearms the level prefix, then closes input, output and whichever connection this serverType
     * uses. If a close throws, the catch closes each of the four separately, so every field still
     * ends up null.
     */
    public static void closeStreams()
    {
        try
        {
            // A prefix already sent on this connection must be sent again on the next one.
            if (pendingMode < 0)
            {
                pendingMode = 1;
            }

            if (inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }

            if (outputStream != null)
            {
                outputStream.close();
                outputStream = null;
            }

            // Above 1 means a socket transport; 0 and 1 hold an HttpConnection instead.
            if (serverType > 1)
            {
                if (streamConnection != null)
                {
                    streamConnection.close();
                    streamConnection = null;
                }
            }
            else if (httpConnection != null)
            {
                httpConnection.close();
                httpConnection = null;
            }
        }
        catch (IOException e)
        {
            closeStream(3);
            closeStream(2);
            closeStream(0);
            closeStream(1);
        }
    }

    /**
     * Closes one resource by code: 0 the socket, 1 the HTTP connection, 2 output, 3 input. The
     * field is nulled whether close succeeds or throws.
     */
    static void closeStream(int type)
    {
        try
        {
            if (type == 0)
            {
                if (streamConnection != null)
                {
                    streamConnection.close();
                    streamConnection = null;
                }
            }
            else if (type == 1)
            {
                if (httpConnection != null)
                {
                    httpConnection.close();
                    httpConnection = null;
                }
            }
            else if (type == 2)
            {
                if (outputStream != null)
                {
                    outputStream.close();
                    outputStream = null;
                }
            }
            else if (type == 3 && inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }
        }
        catch (IOException e)
        {
            if (type == 0)
            {
                streamConnection = null;
            }
            else if (type == 1)
            {
                httpConnection = null;
            }
            else if (type == 2)
            {
                outputStream = null;
            }
            else
            {
                inputStream = null;
            }
        }
    }

    /**
     * Builds the poll command for the current player; run later strips its last char and appends
     * the position.
     */
    static void pollServer()
    {
        TokenReader tr = new TokenReader();
        tr.appendToken("poll");
        pollCommand = tr.buildCommand(BattleController.player.playerId);
    }

    /**
     * Must be called on the sender instance, since notify wakes the thread waiting on this object.
     * Priority messages go to the front. If not waiting, BattleController.screenState is not 2,
     * more than 3 messages are pending and nothing was sent for 180000 ms (3 minutes), the link is
     * treated as stalled. It then shuts down, sleeps 10 s on the calling thread, clears both bag
     * tables and calls sendLogin(10).
     */
    void enqueue(String message, boolean isPriority)
    {
        if (isPriority)
        {
            sendQueue.insertElementAt(message, 0);
        }
        else
        {
            sendQueue.addElement(message);
        }

        if (!BattleController.isWaiting && BattleController.screenState != 2 && sendQueue.size() > 3 && System.currentTimeMillis() - lastSendTime >= 180000L)
        {
            shutdown();

            try
            {
                Thread.sleep(10000L);
            }
            catch (InterruptedException e)
            {
            }

            if (BattleController.bagTables != null)
            {
                for (int i = 0; i < 2; ++i)
                {
                    BattleController.clearTable(BattleController.bagTables[i]);
                }
            }

            MainCanvas.sendLogin(10);
        }
        else
        {

            // notify without holding the monitor would throw IllegalMonitorStateException.
            synchronized (this)
            {
                this.notify();
            }
        }
    }

    /**
     * In send mode it waits in 500 ms slices for messages, sending one poll with the player
     * position per idle slice while MainCanvas.screenState is 3. It then joins all queued messages
     * into one request and reads the reply unless serverType is 3; read mode just loops on
     * readResponse. Replies longer than 8 chars are split on '&' for TokenReader.handleCommands.
     * Exceptions are swallowed, so the loop runs until active is false.
     */
    public void run()
    {
        StringBuffer delivery = new StringBuffer();

        while (active)
        {
            try
            {
                if (sendMode)
                {
                    while (sendQueue.size() == 0)
                    {
                        // Idle time also drives the 6-minute error-count reset.
                        resetErrorCount();

                        synchronized (this)
                        {
                            this.wait(500L);
                        }

                        // The wait ends by a notify from enqueue or shutdown, or by timeout.
                        if (sendQueue.size() > 0 || !active)
                        {
                            break;
                        }

                        if (MainCanvas.screenState == 3 && pollCommand != null)
                        {
                            delivery.setLength(0);
                            delivery.append(pollCommand);
                            // The last char of pollCommand is replaced by " posX posY 0~". For
                            // example, "X;" at (10, 20) becomes "X 10 20 0~".
                            delivery.deleteCharAt(delivery.length() - 1);
                            delivery.append(' ').append(BattleController.player.posX).append(' ').append(BattleController.player.posY).append(' ').append("0").append('~');

                            if (sendRequest(delivery.toString()) && serverType != 3)
                            {
                                String response = readResponse();

                                if (response != null && response.length() > 8)
                                {
                                    TokenReader.handleCommands(GraphicsUtil.splitToStrings(response, '&'));
                                }

                                response = null;
                            }
                        }
                    }

                    if (!active)
                    {
                        break;
                    }

                    // Snapshot the count so messages enqueued during the send are kept for the
                    // next round.
                    queuedCount = sendQueue.size();
                    int i = 0;
                    delivery.setLength(0);

                    while (queuedCount > i)
                    {
                        delivery.append((String) sendQueue.elementAt(i++));
                    }

                    String payload = delivery.toString();
                    DialogForm.ignore(new StringBuffer().append("send:").append(payload).toString());

                    // On failure the queue is left intact, so the same messages go out on the next
                    // pass.
                    if (sendRequest(payload))
                    {
                        payload = null;
                        flushQueue(false);

                        // With serverType 3, replies are read by the separate read-mode thread
                        // instead.
                        if (serverType != 3)
                        {
                            String response = readResponse();

                            if (response != null && response.length() > 8)
                            {
                                TokenReader.handleCommands(GraphicsUtil.splitToStrings(response, '&'));
                            }

                            response = null;
                        }
                    }

                    delivery.delete(0, delivery.length());
                }
                else
                {
                    String response = readResponse();

                    if (response != null && response.length() > 8)
                    {
                        TokenReader.handleCommands(GraphicsUtil.splitToStrings(response, '&'));
                    }

                    response = null;
                }

                resetErrorCount();
            }
            catch (Exception e)
            {
            }
        }

        // Reached once active is false; the connection fields are static, so this closes the one
        // shared connection.
        closeStreams();
    }

    //receive error handling
    static void handleError()
    {
        try
        {
            if (MainCanvas.subState == 90)
            {
                return;
            }

            if (running)
            {
                running = false;
                boolean shouldReconnect = false;

                // Whether the prefix had been sent is captured before resetState(0) and reapplied
                // after it, so the next connection sends the prefix again.
                if (pendingMode < 0)
                {
                    shouldReconnect = true;
                }

                BattleController.resetState(0);

                if (shouldReconnect)
                {
                    pendingMode = 1;
                }

                MainCanvas.setState((byte)4); //切换
                FenmeRio.showMainScreen();
            }

            ++errorCount;

            if (MainCanvas.screenState != 3)
            {
                if (errorCount > 1)
                {
                    BattleController.resetState(0);
                    errorCount = 0;
                }
                else
                {
                    BattleController.blinkTick = 0;
                    BattleController.lastActionTime = MainCanvas.frameTime;
                }
            }
            else if (errorCount > 3)
            {
                if (BattleController.screenState == 2)
                {
                    BattleController.subState = 0;
                }
                else
                {
                    BattleController.subState = 1;
                }

                BattleController.screenState = 0;
                BattleController.lastActionTime = MainCanvas.frameTime;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * discardAll empties the queue; otherwise the first queuedCount messages are removed from the
     * front. The count is clamped because shutdown may have cleared the queue meanwhile, so
     * queuedCount 3 with 2 left removes 2. Either way queuedCount ends at 0.
     */
    static void flushQueue(boolean discardAll)
    {
        if (discardAll)
        {
            BattleController.clearVector(sendQueue);
        }
        else
        {
            if (queuedCount > sendQueue.size())
            {
                queuedCount = sendQueue.size();
            }

            for (int i = 0; i < queuedCount; ++i)
            {
                sendQueue.removeElementAt(0);
            }
        }

        queuedCount = 0;
    }

    /**
     * lastErrorReset starts at 0, so the first call always resets.
     */
    private void resetErrorCount()
    {
        long now = System.currentTimeMillis();

        if (now - lastErrorReset >= 360000L)
        {
            lastErrorReset = now;
            errorCount = 0;
        }
    }

    /**
     * Writes one request: types 0 and 1 open a new HttpConnection per call, while 2 and above
     * reuse or reopen the socket. The body is the optional level prefix, encodeMessage(payload),
     * then the two characters backslash and 1 as terminator. Returns true once written, leaving
     * the reply to readResponse. Any exception runs handleError and closeStreams and returns
     * false.
     */
    public static boolean sendRequest(String payload)
    {
        lastSendTime = System.currentTimeMillis();

        try
        {
            if (serverType < 2)
            {
                // A negative serverType matches neither branch and returns false.
                httpConnection = null;

                if (serverType == 0)
                {
                    // Type 0 posts to a fixed gateway and names the real target in X-Online-Host.
                    httpConnection = (HttpConnection)Connector.open("http://10.0.0.172:80", Connector.READ_WRITE, true);
                    httpConnection.setRequestProperty("X-Online-Host", requestUrl);
                }
                else if (serverType == 1)
                {
                    httpConnection = (HttpConnection)Connector.open(requestUrl, Connector.READ_WRITE, true);
                }

                if (httpConnection == null)
                {
                    return false;
                }
                else
                {
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
                    httpConnection.setRequestProperty("Connection", "close");
                    outputStream = httpConnection.openDataOutputStream();

                    if (pendingMode == 1)
                    {
                        outputStream.writeShort(Integer.parseInt(MainCanvas.levelText));
                        pendingMode = -1;
                    }

                    outputStream.write(encodeMessage(payload));
                    outputStream.write("\\1".getBytes());
                    // For HTTP, the input stream is opened here so readResponse can read the reply
                    // from it.
                    inputStream = httpConnection.openDataInputStream();
                    return true;
                }
            }
            else
            {
                if (streamConnection == null)
                {
                    if (!reconnect())
                    {
                        return false;
                    }
                }
                else if (serverType == 6)
                {
                    // On an open socket, type 6 resends its CONNECT request before each payload; a
                    // fresh socket already got it in openConnection.
                    outputStream.write(requestUrl.getBytes());
                }

                if (serverType == 2)
                {
                    sendBuffer.setLength(0);
                    // requestUrl ends with Content-Length:, so this appends the payload's char
                    // count and closes the header. A payload "ab" gives Content-Length:2 followed
                    // by the blank line.
                    sendBuffer.append(requestUrl).append(payload.length()).append("\r\nContent-Type: text/plain\r\n\r\n");
                    outputStream.write(sendBuffer.toString().getBytes());
                }

                if (pendingMode == 1)
                {
                    outputStream.writeShort(Integer.parseInt(MainCanvas.levelText));
                    pendingMode = -1;
                }

                outputStream.write(encodeMessage(payload));
                outputStream.write("\\1".getBytes());
                outputStream.flush();
                return true;
            }
        }
        catch (Exception e)
        {
            DialogForm.ignore(new StringBuffer().append("IoErr11:").append(e.toString()).toString());
            e.printStackTrace();
            handleError();
            closeStreams();
            return false;
        }
    }

    /**
     * Reads one frame. For types 2 and 6 an HTTP header is skipped first; then ASCII digits give
     * the body length and the body follows. Plain bytes collect in dataStream, and byte 164 starts
     * an escape for a file entry or a binary packet. Returns the decoded text still pending at
     * frame end, or null if none remains or on error. Socket types reconnect first if needed, and
     * HTTP types close their connection afterwards.
     */
    String readResponse()
    {
        if (serverType >= 3 && streamConnection == null && !reconnect())
        {
            return null;
        }
        else
        {
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            int bytesRead = 0;

            try
            {
                frameHasFiles = false;
                headerBuffer.setLength(0);
                sendBuffer.setLength(0);

                try
                {
                    int currentByte = 0;
                    int totalLength = 1;
                    int bytesToRead = 0;

                    boolean headerComplete;

                    if (serverType == 2 || serverType == 6)
                    {
                        // Reads byte by byte until the header's trailing blank line; reaching end
                        // of stream first means there is no body.
                        for (headerComplete = false; !headerComplete && (currentByte = inputStream.read()) != -1; headerComplete = headerBuffer.toString().endsWith("\r\n\r\n"))
                        {
                            headerBuffer.append((char)currentByte);
                        }

                        headerBuffer.setLength(0);

                        if (currentByte == -1)
                        {
                            closeStreams();
                            return null;
                        }
                    }

                    // bytesToRead is 0 while the length digits are read; the first non-digit ends
                    // the length and itself counts as the first body byte. For example, bytes '1',
                    // '2', 'x' set totalLength to 12 and count 'x' as body byte 1.
                    while (bytesRead < totalLength)
                    {
                        currentByte = inputStream.read();

                        // End of stream (-1 cast to char) is not a digit either, so it also ends
                        // the length; if no digits were read, parseInt fails and handleError runs.
                        if (((char)currentByte < '0' || (char)currentByte > '9') && bytesToRead == 0)
                        {
                            bytesToRead = 1;

                            try
                            {
                                totalLength = Integer.parseInt(sendBuffer.toString());
                                sendBuffer.delete(0, sendBuffer.length());
                            }
                            catch (Exception e)
                            {
                                DialogForm.ignore(new StringBuffer().append("IoErr88:").append(e.toString()).toString());
                                handleError();

                                if (currentByte == -1)
                                {
                                    closeStreams();
                                    return null;
                                }
                            }
                        }

                        if (bytesToRead == 0)
                        {
                            if ((char)currentByte >= '0' && (char)currentByte <= '9')
                            {
                                sendBuffer.append((char)currentByte);
                                continue;
                            }
                        }
                        else
                        {
                            ++bytesRead;
                        }

                        // 164 164 starts a file entry, 164 165 a binary packet
                        if (currentByte == 164)
                        {
                            int nextByte = -1;

                            // The pair byte is read only while the length allows; otherwise
                            // nextByte stays -1 and the 164 is kept as plain data.
                            if (bytesRead < totalLength)
                            {
                                nextByte = inputStream.read();
                                ++bytesRead;
                            }

                            if (nextByte == 164)
                            {
                                int parserType = inputStream.read();
                                ++bytesRead;

                                if (parserType == 164)
                                {
                                    dataStream.write(parserType);
                                }

                                // The first file entry in a frame dispatches the text gathered so
                                // far and removes the last sent messages from the queue.
                                if (!frameHasFiles)
                                {
                                    frameHasFiles = true;

                                    try
                                    {
                                        // A frame that starts with a file entry has no text yet.
                                        String decoded = dataStream.size() > 0 ? decodeMessage(dataStream.toByteArray()) : null;
                                        dataStream.reset();
                                        flushQueue(false);

                                        if (decoded != null)
                                        {
                                            TokenReader.handleCommands(GraphicsUtil.splitToStrings(decoded, '&'));
                                        }

                                        decoded = null;
                                    }
                                    catch (Exception e)
                                    {
                                        DialogForm.ignore(new StringBuffer().append("Err22:").append(e.toString()).toString());
                                        handleError();
                                        e.printStackTrace();
                                    }
                                }

                                // Header chars up to '#' (35) go to sendBuffer; end of stream
                                // there abandons the frame.
                                if ((char)parserType != 35)
                                {
                                    sendBuffer.append((char)parserType);

                                    for (; (char)(parserType = inputStream.read()) != 35; sendBuffer.append((char)parserType))
                                    {
                                        if (parserType == -1)
                                        {
                                            sendBuffer.setLength(0);
                                            closeStreams();
                                            return null;
                                        }

                                        ++bytesRead;
                                    }
                                }

                                ++bytesRead;
                                String fileInfo = sendBuffer.toString();
                                int position = 0;
                                // The header is a digit followed by =name=size. For example,
                                // 1=abc=300 gives downloadName abc and size 300, and the leading 1
                                // later stores the file in both the record store and the cache.
                                downloadName = fileInfo.substring(fileInfo.indexOf('=') + 1, fileInfo.lastIndexOf('='));
                                int requestedSize = Integer.parseInt(fileInfo.substring(fileInfo.lastIndexOf('=') + 1));
                                DialogForm.ignore(new StringBuffer().append("down:").append(downloadName).append(" len:").append(requestedSize).append(",have read:").append(bytesRead).toString());

                                // The size must fit in what is left of the declared length, which
                                // also bounds the allocation below.
                                if (requestedSize < 0 || requestedSize > totalLength - bytesRead)
                                {
                                    throw new IOException(new StringBuffer().append("bad len:").append(requestedSize).toString());
                                }

                                // A new msc file first evicts every cached msc entry, and its name
                                // becomes SoundPlayer.cachedKey.
                                if (downloadName.startsWith("msc"))
                                {
                                    Enumeration cacheKeys = GraphicsUtil.resourceCache.keys();

                                    while (cacheKeys.hasMoreElements())
                                    {
                                        String key = (String)cacheKeys.nextElement();

                                        if (key.startsWith("msc"))
                                        {
                                            GraphicsUtil.resourceCache.remove(key);
                                        }
                                    }

                                    SoundPlayer.cachedKey = downloadName;
                                }

                                byte[] buffer = new byte[requestedSize];
                                inputStream.readFully(buffer, 0, buffer.length);

                                // portrait data is read and dropped, and a name equal to the
                                // player's name becomes the header image. Any other file is kept
                                // only when GameMessageHandler.rmsOk is set.
                                if (!downloadName.equals("portrait"))
                                {
                                    if (buffer.length > 0 && MenuPanel.playerName != null && MenuPanel.playerName.equals(downloadName))
                                    {
                                        MenuPanel.headerImage = Image.createImage(buffer, 0, buffer.length);
                                        MenuPanel.showHeaderImage = true;
                                    }
                                    else if (GameMessageHandler.rmsOk)
                                    {
                                        if (Integer.parseInt(fileInfo.substring(0, 1)) == 1)
                                        {
                                            GraphicsUtil.writeRecord(downloadName, buffer);
                                            GraphicsUtil.resourceCache.put(downloadName, buffer);
                                        }
                                        else
                                        {
                                            GraphicsUtil.resourceCache.put(downloadName, buffer);
                                        }
                                    }
                                }

                                // File bytes are counted so the loop stops at the declared length.
                                bytesRead += buffer.length;
                                fileInfo = null;
                                buffer = null;
                                sendBuffer.setLength(0);
                                continue;
                            }

                            // A binary packet: pending text is dispatched first, then one mode
                            // byte and one length byte (0 to 255) precede the body.
                            if (nextByte == 165)
                            {
                                if (dataStream.size() > 0)
                                {
                                    try
                                    {
                                        String decoded = decodeMessage(dataStream.toByteArray());
                                        dataStream.reset();
                                        flushQueue(false);

                                        if (decoded != null)
                                        {
                                            TokenReader.handleCommands(GraphicsUtil.splitToStrings(decoded, '&'));
                                        }

                                        decoded = null;
                                    }
                                    catch (Exception e)
                                    {
                                        DialogForm.ignore(new StringBuffer().append("Err22:").append(e.toString()).toString());
                                        handleError();
                                        e.printStackTrace();
                                    }
                                }

                                // This local shadows the static mode field.
                                int mode = inputStream.read();
                                ++bytesRead;
                                int packetLength = inputStream.read();
                                ++bytesRead;

                                // read returns -1 only at end of stream, the only way this length
                                // can be negative.
                                if (packetLength < 0)
                                {
                                    throw new IOException("bad packet len");
                                }

                                byte[] subBuffer = new byte[packetLength];
                                bytesRead += subBuffer.length;
                                inputStream.readFully(subBuffer, 0, subBuffer.length);

                                // Modes other than 5, 6 and 7 are read and discarded.
                                switch (mode)
                                {
                                    case 5:
                                        GameMessageHandler.parsePlayerStatus(subBuffer);
                                        break;
                                    case 6:
                                        GameMessageHandler.parseMonsterPosition(subBuffer);
                                        break;
                                    case 7:
                                        GameMessageHandler.parseRoomPacket(subBuffer);
                                }

                                continue;
                            }

                            // Any other following byte means a plain 164, so both bytes go to the
                            // text once the body has started.
                            if (bytesToRead != 0)
                            {
                                dataStream.write(currentByte);

                                if (nextByte != -1)
                                {
                                    dataStream.write(nextByte);
                                }
                            }

                            continue;
                        }

                        // End of stream is not written but still counts toward totalLength, so a
                        // short stream ends the loop instead of spinning forever.
                        if (bytesToRead != 0 && currentByte != -1)
                        {
                            dataStream.write(currentByte);
                        }
                    }
                }
                catch (IOException e)
                {
                    DialogForm.ignore(new StringBuffer().append("IOErr33:").append(e.toString()).toString());
                    e.printStackTrace();
                    handleError();
                    closeStreams();
                    return null;
                }

                //loop end

                if (frameHasFiles && GameMessageHandler.rmsOk && BattleController.subState == -100)
                {
                    MainCanvas.sceneId = 7;
                }

                if (BattleController.isLoading)
                {
                    BattleController.applyRoleImage();
                }

                if (dataStream.size() > 0)
                {
                    return decodeMessage(dataStream.toByteArray());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                handleError();
                DialogForm.ignore(new StringBuffer().append("IOEX:").append(e.toString()).toString());
                closeStreams();
            }
            finally
            {
                // The finally block runs on every path, including the early returns.
                totalBytesRead += bytesRead;

                try
                {
                    dataStream.close();
                    dataStream = null;

                    if (headerBuffer.length() > 0)
                    {
                        headerBuffer.delete(0, headerBuffer.length());
                    }

                    // HTTP connections are single use, so they are closed after each reply.
                    if (serverType < 2)
                    {
                        closeStreams();
                    }
                }
                catch (Exception e)
                {
                }
            }

            return null;
        }
    }

    static byte[] encodeMessage(String message)
    {
        ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
        String hexValue = null;
        char[] chars = message.toCharArray();
        int length = chars.length;

        for (int i = 0; i < length; ++i)
        {
            if (chars[i] >= 128)
            {
                hexValue = Integer.toHexString(chars[i]);
                resultStream.write((byte)Integer.parseInt(hexValue.substring(0, 2), 16));

                if (hexValue.substring(2).equals(""))
                {
                    resultStream.write(0);
                }
                else
                {
                    resultStream.write((byte)Integer.parseInt(hexValue.substring(2), 16));
                }
            }
            else
            {
                resultStream.write((byte)(encodeHighNibble[chars[i] >> 4] | chars[i] & 15));
            }
        }

        chars = null;
        hexValue = null;
        return resultStream.toByteArray();
    }

    /**
     * Data starting with byte 84 or 85, or with 67 then 61, goes to
     * GameMessageHandler.parsePacketStream and yields null, and fewer than 7 bytes is an error.
     * Otherwise a byte whose high nibble is 1 or 10 to 14 is one char, rebuilt from
     * decodeHighNibble and its low nibble. Any other byte pairs with the next as the two hex
     * halves of one char.
     */
    static String decodeMessage(byte[] data)
    {
        if (data[0] != 84 && data[0] != 85 && (data[0] != 67 || data[1] != 61))
        {
            int position = 0;
            int length = data.length;

            if (length < 7)
            {
                if (running)
                {
                    handleError();
                }

                return null;
            }
            else
            {
                StringBuffer result = new StringBuffer();
                StringBuffer hex = new StringBuffer();
                int index = 0;

                while (index < length)
                {
                    byte high = (byte)(data[index] >> 4 & 15);

                    if (high != 1 && (high > 14 || high < 10))
                    {
                        hex.setLength(0);
                        // The second byte is zero-padded to two hex digits, so 0x5c then 0x05
                        // gives 5c05; a lone last byte becomes a char on its own.
                        hex.append(Integer.toHexString(data[index++] & 255));

                        if (index < length)
                        {
                            if (data[index] <= 15 && data[index] >= 0)
                            {
                                hex.append("0").append(Integer.toHexString(data[index++]));
                            }
                            else
                            {
                                hex.append(Integer.toHexString(data[index++] & 255));
                            }
                        }

                        result.append((char)Integer.parseInt(hex.toString(), 16));
                    }
                    else
                    {
                        result.append((char)(decodeHighNibble[high] | data[index++] & 15));
                    }
                }

                int current = -1;
                String decoded = result.toString();

                // Each C= is checked for the chars 51 and 52 after it, and the first one lacking
                // them logs the whole text. This only logs; the returned result is unchanged.
                while ((current = decoded.indexOf("C=", current + 1)) != -1)
                {
                    if (decoded.charAt(current + 2) != 51 || decoded.charAt(current + 3) != 52)
                    {
                        DialogForm.ignore(new StringBuffer().append("recv:").append(decoded).toString());
                        break;
                    }
                }

                decoded = null;
                return result.toString();
            }
        }
        else
        {
            GameMessageHandler.parsePacketStream(data);
            return null;
        }
    }

    static boolean sendSms(String phone, String text)
    {
        String server = new StringBuffer().append("sms://").append(phone).toString();
        MessageConnection connection = null;

        boolean messageSize;

        try
        {
            connection = (MessageConnection)Connector.open(server);
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setAddress(server);
            message.setPayloadText(text);
            connection.send(message);
            messageSize = true;
            return messageSize;
        }
        catch (Exception e)
        {
            messageSize = false;
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return messageSize;
    }
}
