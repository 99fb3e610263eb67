/*
 * Holds the tracing settings for Redis command arguments and reads them from the agent
 * configuration when the class loads and again whenever the observer registered under the plugin
 * title runs. It also logs Lettuce exceptions and trims argument strings to the configured length.
 */
package valvadex.lettuce7_0;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

    public static String weaving_plugin_title = "weaving@lettuce-7.0";

    private static int argsErrCnt = 30;

    public static boolean trace_redis_lettuce_args_enabled = false;
    public static int trace_redis_lettuce_args_max_count = 10;
    public static int trace_redis_lettuce_args_count = 5;
    public static int trace_redis_lettuce_args_length = 80;

    static{
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }


    protected static void config(){
        Configure conf = Configure.getInstance();
        trace_redis_lettuce_args_enabled = conf.getBoolean("trace_redis_lettuce_args_enabled",false);
        trace_redis_lettuce_args_max_count = conf.getInt("trace_redis_lettuce_args_max_count",10);
        // The per-command count is capped by the maximum, so a configured count of 8 with a
        // maximum of 5 becomes 5.
        trace_redis_lettuce_args_count = Math.min(conf.getInt("trace_redis_lettuce_args_count", 5, 1), trace_redis_lettuce_args_max_count);
        trace_redis_lettuce_args_length = conf.getInt("trace_redis_lettuce_args_length",80);
    }

    public static void logLettuceException(Throwable t) {
        if (Logger.checkOk("lettuce-7.0", 10) == false) return;
        if(argsErrCnt>0 ){
            argsErrCnt--;
        }
        Logger.println("lettuce-7.0", t);
    }


    public static String cutRedisParam(String redisParam){
        if(redisParam==null){
            return null;
        }

        int size = Math.min(redisParam.length(), trace_redis_lettuce_args_length);
        // A value ending in a quote loses the first and last kept characters, so "abc" in quotes
        // with limit 80 gives size 5 and substring(1,4), which is abc.
        if(redisParam.endsWith("\"") && size>1){
            redisParam = redisParam.substring(1,size -1);
        }else {
            redisParam = redisParam.substring(0, size);
        }

        return redisParam;
    }

}
