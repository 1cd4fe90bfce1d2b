package device;

/** The running phone: the app under Robolectric, the stub server, and the host services. */
public class Device {
}
