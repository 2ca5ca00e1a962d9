/*
 * Wraps content handlers from the JSR 211 registry so the application can list the installed ones
 * and start one. findAll asks the shared registry for every handler matching a wildcard type, logs
 * each handler's actions and wraps each handler in an AppHandler. launch then invokes the wrapped
 * handler with the execute action, or with the open action if execute is absent. It returns
 * whether the registry requires this application to exit. The registry is a static field obtained
 * once when the class loads and shared by all instances.
 */
import java.io.IOException;

import javax.microedition.content.ContentHandler;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public class AppHandler
{
    public static AppHandler[] findAll()
    {
        // Starts as an empty array so that a failure before the lookup still returns a non-null
        // result.
        AppHandler[] list = new AppHandler[0];

        try
        {
            // The invocation has no URL and the wildcard type, so the query is not narrowed to one
            // content type.
            ContentHandler[] handlers = AppHandler.registry.findHandler(new Invocation(null, "*"));
            // The array is sized before the loop, so if an exception stops the loop midway the
            // remaining slots stay null and are returned that way.
            list = new AppHandler[handlers.length];
            for (int i = 0; i < handlers.length; i++)
            {
                int actionCount = handlers[i].getActionCount();
                if (actionCount > 0)
                {
                    for (int j = 0; j < actionCount; j++)
                    {
                        System.out.println(handlers[i].getAppName() + "->" + handlers[i].getAction(j));
                    }
                }
                else
                {
                    System.out.println(handlers[i].getAppName() + " (no ations)");
                }
                list[i] = new AppHandler(handlers[i]);
            }
        }
        catch (Throwable e)
        {
            // Any Throwable is caught and logged here, so this method never throws to its caller.
            System.out.println("Unexpected error: " + e.toString());
        }
        return list;
    }

    public AppHandler(ContentHandler handler)
    {
        this.handler = handler;
    }

    public String getName()
    {
        final String name = handler.getAppName();
        System.out.println("JavaWidgetClass.getName() - '" + name + "'");
        return name;
    }

    public boolean launch()
    {
        boolean exit = false;

        //----------------------------------
        // determine what action will be taken
        //----------------------------------
        System.out.println("ContentHandler.ACTION_OPEN = " + ContentHandler.ACTION_OPEN);

        
        // Execute is tried first and open only when execute is missing; a handler with neither
        // action is not invoked and the result stays false.
        if (handler.hasAction(ContentHandler.ACTION_EXECUTE))
        {
            //----------------------------------
            // create invocation
            //----------------------------------
            Invocation invocation = new Invocation(null, null, handler.getID(), false, ContentHandler.ACTION_EXECUTE);

            //----------------------------------
            // do invocation
            //----------------------------------
            try
            {
                // following function returns
                // true - mini must exit,
                // false - all is ok and mini continues to run

                if (AppHandler.registry.invoke(invocation))
                {
                    System.out.println("ACTION_EXECUTE requires mini to exit");

                    exit = true;
                }

                int status = invocation.getStatus();
                System.out.println("invocation.getStatus() = " + status);
            }
            catch (IOException e)
            {
                // The IOException is only logged, so launch returns false as if no exit were
                // needed.
                System.out.println("Registry.invoke() failed (" + e.toString() + ")");
            }
        }
        else if (handler.hasAction(ContentHandler.ACTION_OPEN))
        {
            //----------------------------------
            // create invocation
            //----------------------------------
            Invocation invocation = new Invocation(null, null, handler.getID(), false, ContentHandler.ACTION_OPEN);

            //----------------------------------
            // do invocation
            //----------------------------------
            try
            {
                // following function returns
                // true - mini must exit,
                // false - all is ok and mini continues to run

                if (AppHandler.registry.invoke(invocation))
                {
                    System.out.println("ACTION_OPEN requires mini to exit");

                    exit = true;
                }

                int status = invocation.getStatus();
                System.out.println("invocation.getStatus() = " + status);
            }
            catch (IOException e)
            {
                System.out.println("Registry.invoke() failed (" + e.toString() + ")");
            }
        }

        return exit;
    }

// variables
    private static Registry registry = Registry.getRegistry(Browser.class.getName());

    /**
     * Set once in the constructor and read by every instance method.
     */
    private ContentHandler handler;
}
