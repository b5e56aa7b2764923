package cn.quavitia.kxcamera.data;

/** PLACEHOLDER (to be replaced in this session). */
public class FixedFirstDataAdapter extends CameraDataAdapter {
    public FixedFirstDataAdapter(LocalDataAdapter wrapped, LocalData first) { super(null, null); }
}
