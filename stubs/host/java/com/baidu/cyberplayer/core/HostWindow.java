package com.baidu.cyberplayer.core;

import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in (host side, not product code) for the window system's part that Robolectric leaves out:
 * it never creates a SurfaceView's surface. createSurfaces gives each video surface in a view tree
 * surfaceCreated on the callbacks its holder has, once each, as a device's window does when the
 * surface comes up. The launcher, the tests and the examples call it after a start.
 */
public final class HostWindow {
	private static final Map<View, Set<SurfaceHolder.Callback>> CREATED = new WeakHashMap<>();

	private HostWindow() {
	}

	public static void createSurfaces(View view) {
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				createSurfaces(((ViewGroup) view).getChildAt(i));
		if (!(view instanceof CyberPlayerSurface))
			return;
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		// Each callback gets surfaceCreated only once and never surfaceDestroyed; Android repeats
		// both whenever the surface is recreated.
		Set<SurfaceHolder.Callback> created = CREATED.computeIfAbsent(view, v -> new HashSet<>());
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			if (callback != view && created.add(callback))
				callback.surfaceCreated(holder);
	}
}
