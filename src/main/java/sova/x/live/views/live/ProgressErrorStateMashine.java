/*
 * Merges progress and error requests into a single visible state and pushes it to a View2. Callers
 * set any of the four input states and the error details, then call updateState to work out
 * visibility, then call apply to show or hide the progress and the error on the listener. An error
 * or retry request takes priority over progress or load requests, so the error and the progress
 * are never shown together.
 */
package sova.x.live.views.live;

import sova.x.live.views.error.ErrorActions;

public final class ProgressErrorStateMashine {

    public enum State {
        HIDE,
        SHOW
    }

    private State progressState = State.HIDE;

    private State loadState = State.HIDE;

    private State errorState = State.HIDE;

    private State retryState = State.HIDE;

    private State progressVisible = State.HIDE;

    private State errorVisible = State.HIDE;

    private String errorTitle = null;
    private String errorText = null;
    private ErrorActions.ErrorPresenter errorAction = null;

    private LiveContract.View2 listener;

    public void setListener(LiveContract.View2 l)
    {
        listener = l;
    }

    public void setProgressState(State s)
    {
        progressState = s;
    }

    public void setLoadState(State s)
    {
        loadState = s;
    }

    public void setErrorState(State e)
    {
        errorState = e;
    }

    public void setRetryState(State r)
    {
        retryState = r;
    }

    /**
     * The details are kept until the next setError call. reset does not clear them.
     */
    public void setError(String title, String text, ErrorActions.ErrorPresenter act)
    {
        errorTitle = title;
        errorText = text;
        errorAction = act;
    }

    /**
     * Clears only the four input states. The visibility results keep their old values until
     * updateState runs again.
     */
    public void reset()
    {
        progressState = State.HIDE;
        loadState = State.HIDE;
        errorState = State.HIDE;
        retryState = State.HIDE;
    }

    public void updateState()
    {
        // For example, with progressState=SHOW and retryState=SHOW, the result is the error shown
        // and the progress hidden.
        if (errorState == State.SHOW || retryState == State.SHOW)
        {
            progressVisible = State.HIDE;
            errorVisible = State.SHOW;
        }
        else if (progressState == State.SHOW || loadState == State.SHOW)
        {
            progressVisible = State.SHOW;
            errorVisible = State.HIDE;
        }else
        {
            progressVisible = State.HIDE;
            errorVisible = State.HIDE;
        }
    }

    /**
     * Does nothing without a listener. Otherwise it calls either show or hide for both the
     * progress and the error each time it runs. errorTitle goes into View2's text argument and
     * errorText into its buttonText argument.
     */
    public void apply()
    {
        if (listener == null) return;

        if (progressVisible == State.SHOW)
        {
            listener.showProgress();
        }else
        {
            listener.hideProgress();
        }

        if (errorVisible == State.SHOW)
        {
            listener.showError(errorTitle, errorText, errorAction);
        }else
        {
            listener.hideError();
        }
    }
}
