/*
 * Adds the service's event and device listeners and its keys, then shows the refused enable and a
 * play with no renderer selected. Next it starts a local renderer and media server on loopback and
 * a control point that reports errors, events and device status to the service. Once both devices
 * are discovered, it browses the server and pushes media to the renderer. Transport state,
 * position and duration are fed back into the service so its event listener prints them. Stopping
 * the renderer and waiting a second shows what the service reports when the device goes away.
 */
package com.baidu.cyberplayer.dlna;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.cyberplayer.standin.StandInMediaServer;
import com.baidu.cyberplayer.standin.StandInRenderer;
import com.baidu.cyberplayer.standin.UpnpStandIn;
import com.baidu.cyberplayer.utils.ContainerNode;
import com.baidu.cyberplayer.utils.ContentNode;
import com.baidu.cyberplayer.utils.DlnaDevice;
import com.baidu.cyberplayer.utils.DlnaMediaController;

/**
 * DLNA against a stand-in renderer and media server on loopback. enableDLNA's licence check
 * refuses, so past it the control point is driven directly, joined to DlnaServiceImpl as its
 * constructor joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaExample {
    @Test
    public void run() throws Exception {
        DlnaServiceImpl service = DlnaServiceImpl.getInstance(RuntimeEnvironment.getApplication());
        service.addEventListener((type, value) -> System.out.println("event: " + type + " " + value));
        service.addDeviceChangeListener(new DLNADeviceChangeListener() {
            public void onDeviceAdded(DeviceType type, String name) {
                System.out.println("device added: " + type + " " + name);
            }

            public void onDeviceRemoved(DeviceType type, String name) {
                System.out.println("device removed: " + type + " " + name);
            }
        });
        service.initialize("ak", "sk");
        service.enableDLNA((ok, code, msg) -> System.out.println("enableDLNA: " + ok + " " + code + " " + msg));
        // No renderer has been chosen yet, so this shows the callback's failure path.
        service.play((ok, code, msg) -> System.out.println("play with no renderer selected: " + ok));

        // Turned on before either device starts, and turned off in finally whatever the outcome.
        UpnpStandIn.loopbackOn();
        StandInRenderer tvBox = new StandInRenderer("Living Room TV", "uuid:example-renderer", 47111);
        tvBox.addMedia("http://127.0.0.1:9/movie.mp4", 95);
        StandInMediaServer nas = new StandInMediaServer("Home Media", "uuid:example-server", 47112);
        // Folder 1 sits under root 0 and file 11 sits under folder 1, so browsing 0 reaches Videos
        // and then Movie.
        nas.addFolder("1", "0", "Videos");
        nas.addFile("11", "1", "Movie", "http://127.0.0.1:9/movie.mp4", "video/mp4", 4096, "http://127.0.0.1:9/movie.srt");
        tvBox.start();
        nas.start();
        DlnaMediaController cp = new DlnaMediaController();
        // The service takes errors, service events and device status, which is the same joining
        // its constructor does, so control-point activity reaches the listeners added above.
        cp.setErrorListener(service);
        cp.addServiceEventListener(service);
        cp.addDeviceStatusListener(service);
        cp.startControlPoint();
        try {
            // Polls up to 50 times at 100 ms, about 5 s in all, until at least one renderer and
            // one server are known.
            for (int i = 0; i < 50 && (cp.getMediaRenderers().isEmpty() || cp.getMediaServers().isEmpty()); i++) {
                Thread.sleep(100);
            }
            System.out.println("renderers: " + cp.getMediaRenderers().size() + ", servers: " + cp.getMediaServers().size());

            DlnaDevice server = cp.getMediaServer("uuid:example-server");
            // The first child of root 0 is the Videos folder added above, and its children are
            // listed below.
            ContainerNode videos = (ContainerNode) cp.getContainerTree(server, "0", true).getNode(0);
            for (int i = 0; i < videos.getNodeCount(); i++) {
                ContentNode node = videos.getNode(i);
                System.out.println("browse " + videos.getTitle() + ": " + node.getTitle() + " (" + node.getId() + ")");
            }

            // resetSession is private, so it is called through reflection before the renderer is
            // driven directly.
            Method reset = DlnaServiceImpl.class.getDeclaredMethod("resetSession");
            reset.setAccessible(true);
            reset.invoke(service);
            DlnaDevice tv = cp.getMediaRenderer("uuid:example-renderer");
            System.out.println("selected: " + tv.getFriendlyName() + ", subscribed " + cp.checkService(tv));
            AVMetaData data = new AVMetaData();
            data.setVideoURL("http://127.0.0.1:9/movie.mp4");
            data.setTitle("Movie");
            data.setScriptURL("http://127.0.0.1:9/movie.srt");
            System.out.println("setMediaData: " + cp.setMediaData(tv, data));
            System.out.println("play: " + cp.play(tv));
            // Real time for the renderer to start playing before its state and position are read.
            Thread.sleep(1200);
            // Each reading is handed to the service by hand, and the service passes it on to the
            // event listener registered above.
            service.updateRenderState(cp.getTransportState(tv));
            service.updatePosition(cp.getPosition(tv));
            service.updateDuration(cp.getTrackDuration());
            // seek takes an HH:mm:ss target. The state and position read afterwards show both the
            // jump and the pause.
            System.out.println("seek 00:01:00: " + cp.seek(tv, "00:01:00") + ", pause: " + cp.pause(tv));
            service.updateRenderState(cp.getTransportState(tv));
            service.updatePosition(cp.getPosition(tv));
            System.out.println("setVolume 40: " + cp.setVolume(tv, 40) + ", volume " + cp.getVolume(tv)
                    + ", mute " + cp.getMute(tv));
            System.out.println("protocols: " + cp.getProtocolInfo(tv));
            tvBox.stop();
            Thread.sleep(1000);
        } finally {
            cp.stopControlPoint();
            nas.stop();
            UpnpStandIn.loopbackOff();
        }
    }
}
