class MainRunner implements Runnable {

    private final AppServices appServices;

    MainRunner(AppServices appServices) {
        this.appServices = appServices;
    }

    public void run() {
        AppServices.runMain();
    }

}
