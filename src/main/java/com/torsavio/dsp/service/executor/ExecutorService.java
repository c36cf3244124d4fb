package com.torsavio.dsp.service.executor;

/**
 * The {@code ExecutorService} interface is implemented by the object that
 * provide the execute method to delegate task execution to an external
 * instance.
 *
 */
public interface ExecutorService {
	/**
	 * The key of the DSP's PID of the executor service.
	 */
    String PID_KEY = ExecutorService.class.getName() + "/pid";

    /**
     * The method used by clients to execute a new {@link Runnable} task.
     *
     * @param task The task that should be executed.
     * @param listener Thread callback interface
     * @param applicationId Application Id
     */
    void execute(Runnable task, ExecutorListener listener, String applicationId);
}
