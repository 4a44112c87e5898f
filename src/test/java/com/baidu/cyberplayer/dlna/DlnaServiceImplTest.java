/*
 * Tests DlnaServiceImpl and the DlnaMediaController it owns against a StandInRenderer and
 * StandInMediaServer on loopback. setUp replaces the singleton through reflection and registers
 * listeners that write every event and device change as a string into seen. startDevices starts
 * both devices, posts the enable message to the service's handler, takes the controller from the
 * service once enable succeeds, and waits until both devices are discovered. Tests then call the
 * controller directly or call the service's asynchronous methods, and compare the recorded
 * strings. tearDown disables the service and stops the devices only when startDevices has run.
 */
package com.baidu.cyberplayer.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Handler;

import com.baidu.cyberplayer.standin.StandInMediaServer;
import com.baidu.cyberplayer.standin.StandInRenderer;
import com.baidu.cyberplayer.standin.UpnpStandIn;
import com.baidu.cyberplayer.utils.ContainerNode;
import com.baidu.cyberplayer.utils.DlnaDevice;
import com.baidu.cyberplayer.utils.DlnaDeviceList;
import com.baidu.cyberplayer.utils.DlnaMediaController;
import com.baidu.cyberplayer.utils.ItemNode;
import com.baidu.cyberplayer.utils.UserExperienceStore;

/**
 * The licence check in enableDLNA refuses, so the tests begin behind it: the enable message that
 * enableDLNA would send goes to the service's worker, which starts the service's own control point.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaServiceImplTest {
    /**
     * The query holds an ampersand, so the tests can check how URLs are escaped inside metadata.
     */
    static final String MOVIE = "http://127.0.0.1:9/movie.mp4?a=1&b=2";

    /**
     * Listener and callback threads append here while the test thread reads.
     */
    final List<String> seen = new CopyOnWriteArrayList<String>();
    DlnaServiceImpl service;
    DlnaMediaController cp;
    StandInRenderer renderer;
    StandInMediaServer server;
    StandInMediaServer other;
    /**
     * First of three consecutive ports, port to port+2, used by the renderer, the server and the
     * optional second server.
     */
    int port;

    @Before
    public void setUp() throws Exception {
        field("instance").set(null, null); // a fresh service for each test, as in a new process
        service = DlnaServiceImpl.getInstance(RuntimeEnvironment.getApplication());
        // Records entries such as "POSITION_UPDATE 00:01:30" and "RENDER_STATE_UPDATE PLAYING".
        service.addEventListener((type, value) -> seen.add(type + " " + value));
        service.addDeviceChangeListener(new DLNADeviceChangeListener() {
            public void onDeviceAdded(DeviceType type, String did) {
                seen.add("added " + type + " " + did);
            }

            public void onDeviceRemoved(DeviceType type, String did) {
                seen.add("removed " + type + " " + did);
            }
        });
    }

    void startDevices() throws Exception {
        UpnpStandIn.loopbackOn();
        // own ids and ports, so that devices of another run on this machine are told apart
        port = 40000 + new Random().nextInt(4000) * 3;
        renderer = new StandInRenderer("Living Room TV", "uuid:standin-renderer-" + port, port);
        // The renderer's 120 s duration for MOVIE shows up later as DURATION_UPDATE 00:02:00.
        renderer.addMedia(MOVIE, 120);
        server = new StandInMediaServer("Home Media", "uuid:standin-server-" + port, port + 1);
        // Tree: root 0 holds Videos (1) and Music (2). Videos holds Holidays (11) and Movie (12).
        // Holidays holds Beach (111).
        server.addFolder("1", "0", "Videos");
        server.addFolder("11", "1", "Holidays");
        server.addFile("111", "11", "Beach", "http://127.0.0.1:9/beach.mp4", "video/mp4", 2048, "http://127.0.0.1:9/beach.srt");
        server.addFile("12", "1", "Movie", MOVIE, "video/mp4", 4096, "");
        server.addFolder("2", "0", "Music");
        assertTrue(renderer.start() && server.start());
        IDLNAServiceProvider.IEnableDLNACallBack enabled = (ok, code, msg) -> seen.add("enable " + ok);
        ((Handler) field("handler").get(service)).obtainMessage(101, enabled).sendToTarget();
        await(() -> seen.contains("enable true"));
        // Removed so that later checks of the whole event list do not see it.
        seen.remove("enable true");
        // The controller is read only after enable has succeeded, because the service's control
        // point starts there.
        cp = (DlnaMediaController) field("mediaController").get(service);
        await(() -> null != cp.getMediaRenderer(renderer.getUdn()) && null != cp.getMediaServer(server.getUdn()));
    }

    @After
    public void tearDown() throws Exception {
        // renderer is set only by startDevices. Disabling waits for its callback before the
        // devices are stopped.
        if (null != renderer) {
            service.disableDLNA((ok, code, msg) -> seen.add("disable " + ok));
            await(() -> seen.contains("disable true"));
            renderer.stop();
            server.stop();
            if (null != other) {
                other.stop();
            }
            UpnpStandIn.loopbackOff();
        }
    }

    /**
     * Up to 100 checks 100 ms apart, about 10 s. The last assertion evaluates the condition once
     * more.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<String> udns(DlnaDeviceList devices) {
        List<String> udns = new ArrayList<String>();
        for (int i = 0; i < devices.size(); i++) {
            udns.add(devices.getDevice(i).getUdn());
        }
        return udns;
    }

    static Field field(String name) throws Exception {
        Field field = DlnaServiceImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // one round of what the render state and position tasks do
    void poll(DlnaDevice tv) throws Exception {
        // Each update call records an event in seen. The order state, position, duration fixes the
        // order of the expected events.
        service.updateRenderState(cp.getTransportState(tv));
        service.updatePosition(cp.getPosition(tv));
        service.updateDuration(cp.getTrackDuration());
    }

    @Test
    public void enableIsRefusedAndActionsWithoutADeviceFailWithTheirCodes() throws Exception {
        // Enable is refused with -4 "Permission denied". Without a selected device, each other
        // action reports its own code; play gives only its result.
        service.initialize("ak", "sk");
        service.enableDLNA((ok, code, msg) -> seen.add("enable " + ok + " " + code + " " + msg));
        service.browserFileItems("0", "*", 0, 0, "", (ok, items, code, msg) -> seen.add("files " + ok + " " + code));
        service.selectRenderDevice("uuid:nobody", (ok, code, msg) -> seen.add("render " + ok + " " + code));
        service.selectServerDevice("uuid:nobody", "/", (ok, code, msg) -> seen.add("server " + ok + " " + code));
        service.play((ok, code, msg) -> seen.add("play " + ok));
        service.getVolume((ok, volume, code, msg) -> seen.add("volume " + ok + " " + code));
        service.getMuteStat((ok, mute, code, msg) -> seen.add("mute " + ok + " " + code));
        service.getSupportedProtocols((ok, protocols, code, msg) -> seen.add("protocols " + ok + " " + code));
        // Eight callbacks in all. They are sorted, so the check does not depend on the order in
        // which they arrive.
        await(() -> seen.size() == 8);
        List<String> got = new ArrayList<String>(seen);
        Collections.sort(got);
        assertEquals(Arrays.asList("enable false -4 Permission denied", "files false -6", "mute false -3", "play false",
                "protocols false -3", "render false -2", "server false -5", "volume false -3"), got);
    }

    @Test
    public void rendererAndServerAreFoundByTypeAndALeavingRendererIsReportedRemoved() throws Exception {
        startDevices();
        assertTrue(udns(cp.getMediaRenderers()).contains(renderer.getUdn()));
        assertTrue(udns(cp.getMediaServers()).contains(server.getUdn()));
        // The server is listed only among servers, and looking it up as a renderer gives null.
        assertFalse(udns(cp.getMediaRenderers()).contains(server.getUdn()));
        assertNull(cp.getMediaRenderer(server.getUdn()));
        // Device events carry the friendly name, not the UDN.
        await(() -> seen.contains("added MEDIA_RENDERER Living Room TV") && seen.contains("added MEDIA_SERVER Home Media"));
        // Stopping only the renderer must report its removal while the server stays known.
        renderer.stop();
        await(() -> seen.contains("removed MEDIA_RENDERER Living Room TV"));
        assertNull(cp.getMediaRenderer(renderer.getUdn()));
        assertNotNull(cp.getMediaServer(server.getUdn()));
    }

    @Test
    public void selectedRendererPlaysPausesSeeksAndStopsWithStatePositionAndDurationEvents() throws Exception {
        startDevices();
        DlnaDevice tv = cp.getMediaRenderer(renderer.getUdn());
        assertTrue(cp.checkService(tv));
        AVMetaData data = new AVMetaData();
        data.setVideoURL(MOVIE);
        data.setMimeType("video/mp4");
        // The title also holds an ampersand and must come back unescaped from getTrackMetaData.
        data.setTitle("Movie & more");
        data.setScriptURL("http://127.0.0.1:9/movie.srt?x=1&y=2");
        data.setScriptOpened(true);
        assertTrue(cp.setMediaData(tv, data));
        // The subtitle URL must appear XML-escaped in the metadata the renderer received. The
        // message shows that metadata if it does not.
        assertTrue(renderer.getMetaData(), renderer.getMetaData().contains(">http://127.0.0.1:9/movie.srt?x=1&amp;y=2</res>"));
        // The renderer knows only MOVIE, so another URI is refused.
        assertFalse(cp.setAVTransportUri(tv, "http://127.0.0.1:9/unknown.mp4"));

        assertTrue(cp.play(tv));
        // Playing for 1.1 s puts the first position at 1 or 2 seconds, which the pattern allows
        // with 0[12].
        Thread.sleep(1100);
        poll(tv);
        assertEquals(MOVIE, cp.getTrackUri());
        assertEquals("Movie & more", cp.getTrackMetaData());
        assertTrue(cp.seek(tv, "00:01:30"));
        poll(tv);
        assertTrue(cp.pause(tv));
        poll(tv);
        assertEquals("00:01:30", service.getMediaPosition());
        assertTrue(cp.stop(tv));
        poll(tv);
        String events = String.join(", ", events());
        // After the first poll, each later poll adds only what changed: the seek adds only the
        // position, the pause only the state. The stop adds the state and the reset position
        // 00:00:00.
        assertTrue(events, events.matches("RENDER_STATE_UPDATE PLAYING, POSITION_UPDATE 00:00:0[12], DURATION_UPDATE 00:02:00, "
                + "POSITION_UPDATE 00:01:30, RENDER_STATE_UPDATE PAUSED_PLAYBACK, RENDER_STATE_UPDATE STOPPED, POSITION_UPDATE 00:00:00"));

        // the service's own call: a URI the renderer refuses is reported with the renderer's error code
        service.selectRenderDevice(renderer.getUdn(), null);
        service.setMediaURI("http://127.0.0.1:9/unknown.mp4", (ok, code, msg) -> seen.add("uri " + ok + " " + code));
        // The failure carries the renderer's code 716.
        await(() -> seen.contains("uri false 716"));
        UserExperienceStore store = UserExperienceStore.getInstance(RuntimeEnvironment.getApplication());
        // The same failure is also written to the UserExperienceStore's current file.
        await(() -> String.valueOf(store.readFile(UserExperienceStore.CURRENT_FILE_NAME)).contains("\"10\":716,\"01\":\"020201\""));
    }

    List<String> events() {
        List<String> events = new ArrayList<String>();
        for (String s : seen) {
            if (!s.startsWith("added") && !s.startsWith("removed")) {
                events.add(s);
            }
        }
        return events;
    }

    @Test
    public void volumeAndMuteAreSetAndReadAndProtocolsRead() throws Exception {
        startDevices();
        DlnaDevice tv = cp.getMediaRenderer(renderer.getUdn());
        assertTrue(cp.setVolume(tv, 80));
        // Each value is set on the renderer and read back from it.
        assertEquals(80, cp.getVolume(tv));
        assertTrue(cp.setMute(tv, true));
        assertTrue(cp.getMute(tv));
        assertTrue(cp.setMute(tv, false));
        assertFalse(cp.getMute(tv));
        // The protocol info read is the renderer's SINK value unchanged.
        assertEquals(StandInRenderer.SINK, cp.getProtocolInfo(tv));
    }

    @Test
    public void serverFoldersAndFilesAreBrowsed() throws Exception {
        startDevices();
        DlnaDevice home = cp.getMediaServer(server.getUdn());
        // Browsing the root gives two nodes, Videos and Music.
        ContainerNode root = cp.getContainerTree(home, "0", true);
        assertEquals(2, root.getNodeCount());
        ContainerNode videos = (ContainerNode) root.getNode(0);
        assertEquals("Videos", videos.getTitle());
        assertEquals(2, videos.getChildCount());
        // Videos' first node is Holidays, whose first node is Beach.
        ItemNode beach = (ItemNode) ((ContainerNode) videos.getNode(0)).getNode(0);
        assertEquals("Beach", beach.getTitle());
        assertEquals("11", beach.getParentId());
        assertEquals("http://127.0.0.1:9/beach.mp4", beach.getResUrl());
        assertEquals("video/mp4", beach.getMimeType());
        assertEquals(2048, beach.getSize());
        // The attached resource carries the subtitle URL given with the file.
        assertEquals("http://127.0.0.1:9/beach.srt", beach.getAttachedResource().getUrl());
        assertEquals(MOVIE, ((ItemNode) videos.getNode(1)).getResUrl());

        assertEquals("1", cp.findObjectId(home, "0", "Videos"));
        // findObjectId searches only the direct children of 0, so Holidays, which sits under
        // Videos, is not found there. The recursive search finds it as 11.
        assertNull(cp.findObjectId(home, "0", "Holidays"));
        assertEquals("11", cp.findObjectIdRecursive(home, "0", "Holidays", 0));
        // A page of one entry, starting after Videos' first child, holds only Movie.
        ContainerNode page = cp.loadContainer(home, "1", "*", 1, 1, "", false, false);
        assertEquals(1, page.getNodeCount());
        assertEquals("Movie", page.getNode(0).getTitle());
        // a whole tree whose root reads no properties of its own
        ContainerNode tree = cp.getContainerTree(home, "1", false);
        // The tree's root reports an empty id.
        assertEquals("", tree.getId());
        assertEquals("Beach", ((ContainerNode) tree.getNode(0)).getNode(0).getTitle());

        // A second server on port+2, so selecting can switch between servers. tearDown stops it.
        other = new StandInMediaServer("Other Media", "uuid:standin-other-" + port, port + 2);
        other.addFile("1", "0", "Song", "http://127.0.0.1:9/song.mp3", "audio/mpeg", 512, "");
        assertTrue(other.start());
        await(() -> null != cp.getMediaServer(other.getUdn()));
        // the service's own calls: the selected folder lists the files of its whole tree
        assertEquals("true 0 | true 0 Beach Movie", selectAndBrowse(server, "/", "0"));
        assertEquals("true 0 | true 0 Song", selectAndBrowse(other, "/", "0"));
        assertEquals("true 0 11 | true 0 Beach", selectAndBrowse(server, "/Videos/Holidays", "11"));
        assertEquals("true 0 1 | true 0 Beach Movie", selectAndBrowse(server, "/Videos", "1"));
    }

    /**
     * Selects, waits for that answer, then browses and waits for the second answer. Each answer is
     * trimmed, so an empty message leaves "true 0". The two answers are joined with " | ".
     */
    String selectAndBrowse(StandInMediaServer device, String path, String objectId) throws Exception {
        List<String> answers = new CopyOnWriteArrayList<String>();
        service.selectServerDevice(device.getUdn(), path, (ok, code, msg) -> answers.add((ok + " " + code + " " + msg).trim()));
        await(() -> answers.size() == 1);
        service.browserFileItems(objectId, "*", 0, 0, "", (ok, items, code, msg) -> {
            StringBuilder titles = new StringBuilder(ok + " " + code);
            // A null item list adds no titles.
            for (int i = 0; null != items && i < items.size(); i++) {
                titles.append(" ").append(items.get(i).getTitle());
            }
            answers.add(titles.toString());
        });
        await(() -> answers.size() == 2);
        return String.join(" | ", answers);
    }
}
