package com.lorredex.push.config;

import android.content.Context;

import com.MRR.NZV.NZV.NZV.OJW;

import java.util.Map;

/**
 * Base class of the push connection clients. Also picks the
 * {@link PushConfiguration} that belongs to an {@link Environment}.
 */

public abstract class ConnectionClient {


    /**
     * Create an unconnected connection.
     */
    public ConnectionClient() {
    }

    /**
     * A null environment falls back to development; an environment other than SANDBOX or
     * PRODUCTION gets null, so callers must handle a null result.
     */
    public static PushConfiguration getConfiguration(Environment env){
        if(env==null)
            return new DevelopmentConfiguration();
        switch (env){

            case SANDBOX:
                return new SandboxConfiguration();
            case PRODUCTION:
                return new ProductionConfiguration();
        }
        return null;

    }

    /**
     * Create an unconnected connection.
     * @param context the application context.
     */
    public ConnectionClient(Context context) {
        // Passing null for the URL means the connection is created but never connected here.
        this(context, null);
    }

    /**
     * Create a connection and connect it when a URL is given.
     * @param context the application context.
     * @param configuration the URL to connect to, or {@code null} to stay unconnected.
     */
    public ConnectionClient(Context context, String configuration) {
        // connect is an abstract method called from the constructor, so subclass fields are not
        // yet initialised when it runs.
        if (configuration != null)
            this.connect(context, configuration);
    }

    public  abstract void connect(Context context, String configuration);

    public abstract boolean isConnected();

    public abstract void invokeStaticMethod(String function, Map<String, ? extends Object> parameters,
                                            com.MRR.NZV.MRR.NZV.NZV_2 callback);

    /**
     * Binary-response callbacks are opt-in; subclasses that do not override this throw
     * UnsupportedOperationException.
     */
    public void invokeStaticMethod(String function, Map<String, ? extends Object> parameters,
                                   OJW callback) {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support binary responses.");
    }

    public abstract void invokeInstanceMethod(String function, Map<String, ? extends Object> constructorParameters,
                                              Map<String, ? extends Object> parameters,
                                              com.MRR.NZV.MRR.NZV.NZV_2 callback);

    /**
     * As with the static variant, subclasses must override this to accept binary-response
     * callbacks.
     */
    public void invokeInstanceMethod(String function, Map<String, ? extends Object> constructorParameters,
                                     Map<String, ? extends Object> parameters,
                                     OJW callback) {
        throw new UnsupportedOperationException(this.getClass().getName() + " does not support binary responses.");
    }

}
