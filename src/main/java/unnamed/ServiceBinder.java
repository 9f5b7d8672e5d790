/*
 * Binder that gives bound clients the MusicService through a weak reference. getService returns
 * null before setService is called or once the service has been collected.
 */
package unnamed;

import android.os.Binder;

import com.free.music.music.MusicService;

import java.lang.ref.WeakReference;

public class ServiceBinder extends Binder {

    private WeakReference<MusicService> service;
    public void setService(MusicService service) {
        this.service = new WeakReference<>(service);
    }

    public MusicService getService() {
        return service == null ? null : service.get();
    }
}
