/*
 * Connects the game engine to Android. It builds the GameStage manager using settings derived from
 * the device, and forwards each activity lifecycle event to a Platform object. Script calls are
 * answered in invokeFunction, which switches on the hash of the method name and writes into a
 * Variant result. Two inner workers each own a thread: AudioRecorder captures microphone PCM into
 * a buffer and saves it ADPCM-encoded, and HttpNotifier sends queued URLs in order. Actions added
 * through putAction wait in a locked deque until beforeFrameProcess drains them, and initModule
 * must run before anything that uses platform or notifier.
 */
package com.zenravio.s80;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaManager;
import adapter.AdaResource;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import common.BufferUtil;
import common.ObjectDeque;
import common.ObjectList;

import engine.detail.Variant;
import engine.EngineSettings;

import extend.SaveStorage;

import game.GameStage;
import game.ImaAdpcmEncoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.UUID;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplication implements Actionable
{
    /**
     * Script-visible mode number: onEngineInit sets it to 2 and one invokeFunction case returns
     * it; being static, it is shared by all instances.
     */
    public static int mode;
    public HttpNotifier notifier;
    private AudioRecorder recorder;
    private Platform platform;
    private GameStage gameManager;
    /**
     * FIFO of Object[] actions whose element 0 is the action name, guarded by its own monitor
     * because putAction and beforeFrameProcess may run on different threads.
     */
    private ObjectDeque actionQueue = new ObjectDeque();

    /**
     * The CPU quality level (0 or 1) and the OS id are stored in EngineSettings before GameStage
     * is constructed, so both are in place when the stage is created; the stage is kept for the
     * RestartGame and ExitGame actions.
     */
    public AdaManager getAdaManager(AdaContext adaContext)
    {
        EngineSettings.setInt("Quality", getCpuLevel());
        EngineSettings.setInt("OS", 1);
        gameManager = new GameStage(this, adaContext);
        return gameManager;
    }

    /**
     * Platform receives this object both as its context and as the Actionable it reports to;
     * creating the HttpNotifier starts its worker thread at once.
     */
    public void initModule()
    {
        platform = new Platform(this, this);
        notifier = new HttpNotifier();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // platform stays null until initModule runs, so every lifecycle hook checks it before
        // forwarding.
        if (platform != null) platform.doAction("Result", new Object[]{ requestCode, resultCode, data });
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (platform != null) platform.doAction("Intent", new Object[]{ intent });
    }
    @Override
    public void onPause()
    {
        super.onPause();
        if (platform != null) platform.doAction("Pause", null);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        if (platform != null) platform.doAction("Resume", null);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        if (platform != null) platform.doAction("Start", null);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        if (platform != null) platform.doAction("Stop", null);
    }
    /**
     * Platform is told first and super.onDestroy runs last; shutdown joins the recorder thread, so
     * this call blocks until the recorder's final save has finished.
     */
    @Override
    public void onDestroy()
    {
        if (platform != null) platform.doAction("Destroy", null);
        if (notifier != null) { notifier.stop(); notifier = null; }
        if (recorder != null) recorder.shutdown();
        super.onDestroy();
    }
    @Override
    protected void exitConfirm()
    {
        // Relies on initModule having created platform, since it is not checked for null here.
        if (EngineSettings.getFlag("AppWillCheckExit"))
        {
            platform.doAction("Exit", null);
        }
        else super.exitConfirm();
    }

    /**
     * All four arguments are ignored; the only effect is setting mode to 2.
     */
    protected void onEngineInit(int engineVersion, String releaseName, boolean releaseMode, String mainEngine)
    {
        mode = 2;
    }

    @Override
    public boolean invokeFunction(String method, Object arguments, Object result)
    {
        // Script arguments arrive as a Variant array and the result is a Variant filled in place;
        // returning false tells the caller that no case matched.
        Variant[] args = (Variant[])arguments;
        Variant retval = (Variant)result;

        // 함수 이름의 해시 코드로 분기한다
        switch (method.hashCode())
        {
        case -2031559549:
            retval.setNumber(getNetworkType());
            return true;
        case -1990370973:
            // Requires initModule to have run; notifier is null again after onDestroy.
            notifier.enqueue(args[0].getString());
            return true;
        case -1972506140:
            // Requires the start-recording case to have created recorder first, since only that
            // case constructs it.
            retval.setBoolean(recorder.saveRecording());
            return true;
        case -1626702538:
            retval.setNumber(platform.getState());
            return true;
        case -1257113030:
            retval.setNumber(getCpuLevel());
            return true;
        case -849777381:
            retval.setString("");
            return true;
        case -672117178:
            if (recorder == null) recorder = new AudioRecorder();
            // The second argument is a percentage scaled to a factor: 80 becomes 0.8, which
            // saveRecording later passes to the encoder as the volume.
            retval.setBoolean(recorder.startRecording(args[0].getString(), args[1].getNumber() * 0.01f));
            return true;
        case -542156326:
            // The Platform's result must be an Object[] of strings; toWrapper turns it into an
            // array Variant.
            retval.assign(toWrapper(platform.getResult()));
            return true;
        case -65120089:
            // The second argument is passed on only when it is an array Variant; otherwise the
            // action receives null parameters.
            platform.doAction(args[0].getString(), toObjectArray(args[1]));
            return true;
        case 44414001:
            retval.setNumber(5);
            return true;
        case 472058909:
            retval.setString(getTelephonyDeviceId());
            return true;
        case 491580797:
            retval.setString(getUniqueId());
            return true;
        case 1482933689:
            retval.setNumber(mode);
            return true;
        case 1716809025:
            // Like the save case, this needs recorder to exist already.
            retval.setNumber(recorder.getLevel());
            return true;
        case 1958493066:
            retval.setString(getMacAddress());
            return true;
        case 2054217684:
            onEngineInit(args[0].getNumber(), args[1].getString(), args[2].isTrue(), args[3].getString());
            return true;
        case 2142093539:
            // Returns the language code of the configured locale, for example "en".
            retval.setString(getResources().getConfiguration().locale.getLanguage());
            return true;
        }
        return false;
    }

    /**
     * Gives 0 when there is no active or connected network, 1 for a mobile connection, 2 for
     * Wi-Fi, and 0 for any other connected type.
     */
    public int getNetworkType()
    {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        int networkType = 0;
        if (info == null || !info.isConnected()) return networkType;
        String type = info.getTypeName();
        if (type.equalsIgnoreCase("MOBILE")) networkType = 1;
        if (type.equalsIgnoreCase("WIFI")) networkType = 2;
        return networkType;
    }

    /**
     * Returns a random UUID stored in the uniqueid save file alongside a digest of that UUID
     * joined to the device text. When the digest check fails, the file is deleted and the method
     * calls itself to start over. Any exception gives an empty string.
     */
    public String getUniqueId()
    {
        // The device text is the build serial followed by the telephony id, or by fifteen zeros
        // when no usable id exists.
        String text = Build.SERIAL + getTelephonyDeviceId();
        // The id file is selected only while it is read or written; the script's file is selected again after.
        String selected = SaveStorage.getSelected();
        try
        {
            String uniqueId;
            // A false result from selectFile is taken to mean no id has been stored yet, so a new
            // one is generated and saved together with its digest.
            if (!SaveStorage.selectFile("uniqueid"))
            {
                uniqueId = UUID.randomUUID().toString();
                SaveStorage.put("md5", new Variant(new String(BufferUtil.digest(uniqueId + text))));
                SaveStorage.put("uid", new Variant(uniqueId));
                SaveStorage.save();
                return uniqueId;
            }
            SaveStorage.load();
            String signature = SaveStorage.get("md5").getString();
            uniqueId = SaveStorage.get("uid").getString();
            if (BufferUtil.digest(uniqueId + text).equals(signature))
            {
                return uniqueId;
            }
            else
            {
                // After the delete, the recursive call starts again from selectFile; the finally
                // block of each level restores the previously selected file.
                SaveStorage.delete();
                return getUniqueId();
            }
        }
        catch (Exception c)
        {
            return "";
        }
        finally
        {
            if (selected != null) SaveStorage.selectFile(selected);
        }
    }

    /**
     * Falls back to fifteen zeros when the telephony service returns no id, returns one shorter
     * than 15 characters, or throws.
     */
    public String getTelephonyDeviceId()
    {
        try
        {
            String deviceId = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (deviceId == null || deviceId.length() < 15) throw new RuntimeException();
            return deviceId;
        }
        catch (Exception c)
        {
            return "000000000000000";
        }
    }

    /**
     * Colons become dashes; any failure, including a null WifiInfo or address, returns the zeroed
     * dashed form instead.
     */
    public String getMacAddress()
    {
        try
        {
            WifiInfo info = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            return info.getMacAddress().replaceAll(":", "-");
        }
        catch (Exception c)
        {
            return "00-00-00-00-00-00";
        }
    }


    /**
     * CPU 최대 클럭으로 품질 등급(0 또는 1)을 정한다
     */
    public int getCpuLevel()
    {
        String line = "";
        try
        {
            // Runs cat on the first core's maximum frequency file, which holds a value in kHz, and
            // gathers the output 24 bytes at a time.
            String[] command = "/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq".split(" ");
            InputStream stream = new ProcessBuilder(command).start().getInputStream();
            byte[] bytes = new byte[24];
            while (stream.read(bytes) != -1)
            {
                line += new String(bytes);
            }

            stream.close();
            // kHz to MHz: 1512000 becomes 1512, giving level 1. Values from 1100 to 1299 depend on
            // the Android version, and any read or parse failure also gives 1.
            int mhz = Integer.parseInt(line.trim()) / 1000;
            if (mhz >= 1300) return 1;
            else if (mhz < 1100) return 0;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) return 1;
            else return 0;
        }
        catch (Exception c)
        {
            return 1;
        }
    }


    /**
     * Drains every queued action while holding the lock, so a concurrent putAction waits until the
     * drain ends; handlers run in insertion order.
     */
    public void beforeFrameProcess()
    {
        synchronized (actionQueue)
        {
            while (actionQueue.size() > 0)
            {
                handleAction((Object[])actionQueue.removeFirst());
            }
        }
    }

    public void putAction(Object[] actionParams)
    {
        synchronized (actionQueue)
        {
            actionQueue.addLast(actionParams);
        }
    }

    /**
     * Dispatches on the name in element 0; names it does not recognize are ignored.
     */
    public void handleAction(Object[] actionParams)
    {
        String actionName = (String)actionParams[0];
        if (actionName.equals("InitializeConfig"))
        {
            // After the name come key, type, value triples of strings; for example K, "Number",
            // "30" sets integer setting K to 30. Triples with an unknown type are skipped.
            for (int i = 1; i < actionParams.length; i += 3)
            {
                String key = (String)actionParams[i + 0];
                String type = (String)actionParams[i + 1];
                String value = (String)actionParams[i + 2];
                if (type.equals("Boolean"))
                {
                    EngineSettings.setFlag(key, Boolean.parseBoolean(value));
                }
                else if (type.equals("Number"))
                {
                    EngineSettings.setInt(key, Integer.parseInt(value));
                }
                else if (type.equals("String"))
                {
                    EngineSettings.setString(key, value);
                }
            }
        }
        else if (actionName.equals("RestartGame"))
        {
            gameManager.reloadConfig();
        }
        else if (actionName.equals("ExitGame"))
        {
            gameManager.exitGame();
        }
    }

    /**
     * Returns null unless the Variant's type code is 5, the code this method treats as an array;
     * each element is converted to its toString form.
     */
    private Object[] toObjectArray(Variant v)
    {
        if (v.getType() != 5) return null;

        ObjectList list = v.getArrayList();
        Object[] params = new Object[list.size()];
        for (int i = 0; i < list.size(); i++) params[i] = ((Variant)list.get(i)).toString();
        return params;
    }

    /**
     * Each element is cast to String, so a non-string element throws ClassCastException.
     */
    private Variant toWrapper(Object[] objs)
    {
        ObjectList list = new ObjectList();
        for (int i = 0; i < objs.length; i++) list.add(new Variant((String)objs[i]));
        return new Variant(list);
    }


    /**
     * Owns one worker thread that appends microphone reads into buffer under this object's lock
     * while recording is set. startRecording and saveRecording switch recording on and off.
     * shutdown ends the worker loop, and the thread then makes a final save.
     */
    class AudioRecorder implements Runnable
    {
        private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private int sampleRate = 11025;
        /**
         * Buffer limit of 30 seconds of 16-bit mono audio: 11025 × 2 × 30 = 661500 bytes.
         */
        private int bytesPerRecording = sampleRate * 2 * 30;
        private boolean running = true;
        private Thread thread;

        private int minBufferSize;
        private ByteArrayOutputStream buffer;
        private byte[] readBuffer;

        private boolean recording;
        private AudioRecord audioRecord;
        private String fileName;
        private float volume;

        public AudioRecorder()
        {
            // The platform minimum is doubled; the same size is used both for the AudioRecord
            // buffer and for each read chunk.
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2;
            buffer = new ByteArrayOutputStream(bytesPerRecording);
            readBuffer = new byte[minBufferSize];
            thread = new Thread(this);
            thread.start();
        }

        /**
         * If the AudioRecord cannot be created or started, fileName is cleared and false is
         * returned, which also makes a later saveRecording return false.
         */
        public synchronized boolean startRecording(String fileName, float volume)
        {
            try
            {
                // Any previous AudioRecord is released first, so startRecording can be called
                // repeatedly; the lock keeps the worker from reading it or the buffer meanwhile.
                if (audioRecord != null) audioRecord.release();
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        sampleRate,
                        channelConfig,
                        audioFormat,
                        minBufferSize);
                audioRecord.startRecording();
                buffer.reset();
                this.fileName = fileName;
                this.volume = volume;
            }
            catch (Exception e)
            {
                this.fileName = null;
                return false;
            }

            // Re-enters the monitor the method already holds; notify wakes the worker if it is
            // waiting in readChunk.
            synchronized(this)
            {
                recording = true;
                this.notify();
            }
            return true;
        }

        public int getLevel()
        {
            // The first sample of the last chunk, little-endian like the rest of the PCM: 0x34 and
            // 0x12 give 0x1234, which is 4660.
            return ((readBuffer[1] & 255) << 8) | (readBuffer[0] & 255);
        }

        public boolean saveRecording()
        {
            // Returns false without touching the recorder when nothing is recording or the last
            // start failed.
            if (!recording || fileName == null) return false;
            recording = false;

            try
            {
                // Encoding under the lock keeps readChunk from writing to buffer while it is
                // copied.
                synchronized (this)
                {
                    byte[] data = new ImaAdpcmEncoder().encode(buffer.toByteArray(), sampleRate, volume);
                    AdaResource.setFileContent(fileName, data, false);
                    return true;
                }
            }
            catch (Exception c)
            {
            }
            finally
            {
                // The AudioRecord is released on both success and failure, so the next
                // startRecording creates a fresh one.
                audioRecord.release();
                audioRecord = null;
                fileName = null;
            }
            return false;
        }

        /**
         * Blocks the caller until the worker thread has finished, including its final save.
         */
        public void shutdown()
        {
            running = false;
            try
            {
                synchronized (this)
                {
                    this.notify();
                }
                thread.join();
            }
            catch (Exception c)
            {
            }
        }

        /**
         * One worker step, taken entirely under the lock: either wait while idle, or read one
         * chunk and append it.
         */
        private void readChunk() throws Exception
        {
            synchronized (this)
            {
                if (!recording)
                {
                    // Idle until startRecording or shutdown notifies, then returns so the loop
                    // rechecks running. running is checked under the lock, so a shutdown that
                    // notified before this wait is not missed.
                    if (running) this.wait();
                    return;
                }

                int length = audioRecord.read(readBuffer, 0, readBuffer.length);
                // The chunk is dropped instead of written, so buffer stays under bytesPerRecording
                // and audio past 30 seconds is lost.
                if (buffer.size() + length >= bytesPerRecording)
                {
                    return; // 버퍼가 꽉 찾어도 녹음을 계속한다
                }
                else if (length < 1)
                {
                    // A zero or negative read, which AudioRecord uses for error codes, ends
                    // recording without saving.
                    recording = false;
                    return;
                }
                buffer.write(readBuffer, 0, length);
            }
        }

        @Override
        public void run()
        {
            System.out.println("Recording start");
            // Exceptions from a read or an interrupted wait are swallowed, so the loop keeps going
            // until shutdown clears running.
            while (running)
            {
                try
                {
                    readChunk();
                }
                catch (Exception c)
                {
                }
            }

            // Saves anything still being recorded when the thread ends; this returns false if
            // recording is already off.
            saveRecording();
            System.out.println("Recording stop");
        }
    }

    /**
     * Sends queued URLs one at a time on its own thread, in the order they were enqueued, until
     * stop is called.
     */
    class HttpNotifier implements Runnable
    {
        private LinkedList<String> queue = new LinkedList<>();
        private boolean running = true;
        private Thread thread = new Thread(this);

        public HttpNotifier()
        {
            thread.start();
        }

        /**
         * Wakes the worker if it is waiting on an empty queue.
         */
        public void enqueue(String url)
        {
            synchronized (queue)
            {
                queue.addLast(url);
                queue.notify();
            }
        }

        /**
         * Does not join the thread; any URLs still queued when the loop sees running cleared are
         * never sent.
         */
        public void stop()
        {
            running = false;
            synchronized (queue) { queue.notify(); }
        }

        private void notifyUrl(String url)
        {
            System.out.println("notify url " + url);
            AdaDownloader.httpNotify(url);
            System.out.println("notify ok");
        }

        @Override
        public void run()
        {
            System.out.println("httpNotify start");
            while (running)
            {
                String url = null;
                try
                {
                    synchronized (queue)
                    {
                        if (queue.size() > 0)
                        {
                            url = queue.removeFirst();
                        }
                        else
                        {
                            // After waking, the loop goes round again to take the item;
                            // running is checked under the lock, so a stop is not missed.
                            if (running) queue.wait();
                        }
                    }
                }
                catch (Exception c)
                {
                }

                // The request runs after the queue lock is released, so enqueue is not held up by
                // the network.
                if (url != null)
                {
                    notifyUrl(url);
                }
            }
            System.out.println("httpNotify stop");
        }
    }
}
