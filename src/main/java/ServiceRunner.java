class ServiceRunner implements Runnable {

    private final AppServices appServices;

    public void run() {
        DeviceBase.release();
    }

    ServiceRunner(AppServices appServices) {
        this.appServices = appServices;
    }
}
