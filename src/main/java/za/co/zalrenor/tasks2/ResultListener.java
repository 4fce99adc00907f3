/*
 * Callback that receives a task's raw response string.
 */
package za.co.zalrenor.tasks2;

public interface ResultListener {

    public void onResult(String result);
}
