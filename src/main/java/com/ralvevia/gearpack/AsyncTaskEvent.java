/*
 * Records the latest stage of an asynchronous task as one of four states, plus the last progress
 * value; each callback method just overwrites the state, and only onProgressUpdate changes
 * progress.
 */
package com.ralvevia.gearpack;

public class AsyncTaskEvent
{
    public enum State
    {
        onPreExecute,
        onProgressUpdate,
        onPostExecute,
        onCancelled
    }
    private State state;
    private int progress;

    public void setState(State state)
    {
        this.state = state;
    }

    public void onPreExecute()
    {
        setState(State.onPreExecute);
    }

    public void onProgressUpdate(int progress)
    {
        setState(State.onProgressUpdate);
        setProgress(progress);
    }

    public void onPostExecute(Object result)
    {
        // The result argument is not stored; only the state changes.
        setState(State.onPostExecute);
    }

    public void onCancelled()
    {
        setState(State.onCancelled);
    }

    public State getState()
    {
        return state;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public int getProgress()
    {
        return progress;
    }
}
