package com.mivano.wh_print.printer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 线程池类
 */
public class BrExecutorSearch {

    /**
     * volatile so that, with the double check in init, other threads see a fully built Executor.
     */
    private static volatile Executor mPrinterExecutor;
    private static final BrExecutorSearch mDefault = new BrExecutorSearch();

    /**
     * Returns the same Executor until shutdown; the next call after that builds a new one.
     */
    public static Executor init(){
        if (mPrinterExecutor == null) {
            synchronized (BrExecutorSearch.class) {
                if (mPrinterExecutor == null) {
                    mPrinterExecutor = new Executor(mDefault);
                }
            }
        }
        return mPrinterExecutor;
    }

    /**
     * Wraps a single-thread pool, so tasks run one at a time in the order they were submitted.
     */
    public static class Executor{

        BrExecutorSearch factory;
        private final ExecutorService mPool;
        Executor(BrExecutorSearch factory){
            this.factory = factory;
            mPool = Executors.newSingleThreadExecutor();
        }

        public void execute(Runnable command){
            mPool.execute(command);
        }

        /**
         * Interrupts the running task and drops the queued ones.
         */
        void shutdownNow(){
            mPool.shutdownNow();
        }

        /**
         * 执行异步任务
         * @param command   任务
         * @return  异步返回结果
         * @param <T>   返回结果类型
         */
        public <T> Future<T> execute(Callable<T> command){
            return mPool.submit(command);
        }
    }

    /**
     * Nulling under the lock lets init build a fresh pool. Any caller still holding the old
     * Executor is rejected on submit.
     */
    public static void shutdown(){
        synchronized (BrExecutorSearch.class) {
            if (mPrinterExecutor != null) {
                mPrinterExecutor.shutdownNow();
                mPrinterExecutor = null;
            }
        }
    }
}
