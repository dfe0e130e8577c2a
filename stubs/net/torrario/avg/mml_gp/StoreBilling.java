package net.torrario.avg.mml_gp;

/**
 * STAND-IN for the app store's billing service, which cannot be reached here. It answers "not
 * bought", and a purchase does not go through. Only a test's own call to setBought may change
 * the answer.
 */
public class StoreBilling {
    private static boolean bought;

    public static boolean isBought() {
        return bought;
    }

    public static void purchase() {
        LogUtil.log("billing stand-in: no purchase is made");
    }

    static void setBought(boolean value) {
        bought = value;
    }
}
