/*
 * Support-library fragment base that registers itself with its hosting activity on attach and
 * unregisters on detach. It also delivers arguments to a public getData overload, found and called
 * by reflection. setData records each argument with its boxed class in an arguments Bundle.
 * onCreate reads that Bundle back, finds the getData whose parameter types match the recorded
 * classes, and invokes it, logging why when the lookup or call fails. The same Bundle is copied
 * into saved state, so a recreated fragment finds the same keys.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DalmeriaFragment<ACTIVITY extends DalmeriaActivity> extends Fragment {

    /**
     * Keys inside the arguments Bundle, one for the list of argument classes and one for the array
     * of argument values, both read back in onCreate.
     */
    private static final String ARGUMENTS_TYPES = "__argument_types";
    private static final String ARGUMENTS_BUNDLE = "__arguments";

    protected ACTIVITY mContext;
    private Bundle mSavedInstanceState;

    private static final String GET_DATA_METHOD = "getData";
    /**
     * Stays true until the first resume; onDestroy sets it back to true, so the next resume of
     * this instance runs onFirstResume again.
     */
    private boolean mFirst = true;
    private boolean mDestroyed = false;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after creation, or after onDestroy, gets here; a fragment with no
        // view is popped from the back stack before onFirstResume runs.
        if (mFirst) {
            mFirst = false;
            if (getView() == null) {
                finish();
            }
            onFirstResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        mFirst = true;
    }

    /**
     * Default no-argument getData; subclasses add public overloads whose parameter types are the
     * boxed classes setData records, e.g. getData(String, Integer) to receive setData("a", 5).
     */
    public void getData() {

    };

    protected void onFirstResume() {
    };

    public ACTIVITY getAppActivity() {
        return (ACTIVITY) getActivity();
    }

    /**
     * Each value is matched against a fixed list of classes and recorded as that class, e.g.
     * setData("id", 7) stores the types [String, Integer] and the values ["id", 7]; primitives
     * arrive autoboxed, so the receiving getData must take Integer, not int.
     */
    public final DalmeriaFragment<ACTIVITY> setData(Object... data) {
        ArrayList<Object> arguments = new ArrayList<Object>();
        ArrayList<Class<?>> argTypes = new ArrayList<Class<?>>();

        for (int i = 0; i < data.length; i++) {
            Object arg = data[i];
            Class<?> type = null;
            if (arg instanceof String) {
                type = String.class;
            } else if (arg instanceof Integer) {
                type = Integer.class;
            } else if (arg instanceof Double) {
                type = Double.class;
            } else if (arg instanceof Float) {
                type = Float.class;
            } else if (arg instanceof Long) {
                type = Long.class;
            } else if (arg instanceof Boolean) {
                type = Boolean.class;
            } else if (arg instanceof Record) {
                type = Record.class;
            } else if (arg instanceof RecordSet) {
                type = RecordSet.class;
            } else if (arg instanceof ImageRecord) {
                type = ImageRecord.class;
            } else {
                // The exception is thrown and caught at once so the printed stack trace names the
                // unsupported class; setData then returns without setting any arguments.
                try {
                    throw new IOException("Arugment type not supported: "
                            + arg.getClass().getName());
                } catch (IOException e) {
                    e.printStackTrace();
                    return this;
                }
            }
            arguments.add(arg);
            argTypes.add(type);
        }

        // Values are stored as an Object[] so onCreate can hand them straight to Method.invoke as
        // its argument array.
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENTS_TYPES, argTypes);
        bundle.putSerializable(ARGUMENTS_BUNDLE, arguments.toArray());
        super.setArguments(bundle);
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        // mContext is set before the superclass call and before addFragment, so both can rely on
        // it.
        mContext = (ACTIVITY) activity;
        super.onAttach(activity);
        getAppActivity().addFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getAppActivity().removeFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments from setData take precedence over saved state; either source carries the same
        // keys, since onSaveInstanceState copies them.
        mSavedInstanceState = getArguments() != null ? getArguments() : savedInstanceState;
        if (mSavedInstanceState != null
                && mSavedInstanceState.getSerializable(ARGUMENTS_TYPES) != null) {
            try {
                // getMethod finds only public methods, inherited ones included, whose parameter
                // classes equal the recorded ones exactly; a recorded Integer does not match an
                // int parameter.
                Method getData = getClass().getMethod(
                        GET_DATA_METHOD,
                        ((ArrayList<?>) mSavedInstanceState.getSerializable(ARGUMENTS_TYPES))
                                .toArray(new Class[0]));
                getData.invoke(this,
                        (Object[]) mSavedInstanceState.getSerializable(ARGUMENTS_BUNDLE));
            } catch (Exception e) {
                // Scans the public methods for any named getData, to tell "missing" apart from
                // "present but not callable" in the log; an exception thrown inside getData itself
                // also lands here, wrapped in InvocationTargetException.
                boolean found = false;
                for (Method method : this.getClass().getMethods()) {
                    found = method.getName().equals(GET_DATA_METHOD);
                    if (found) {
                        break;
                    }
                }
                try {
                    if (!found) {
                        Log.e("DalmeriaActivity", "Method " + getClass().getName() + "::"
                                + GET_DATA_METHOD + " does not exist!");
                    } else {
                        Log.e("DalmeriaActivity", "Method  " + getClass().getName() + "::"
                                + GET_DATA_METHOD + " does exist, but cannot be invoked.");
                        Log.e("DalmeriaActivity",
                                "Supplied arguments: "
                                        + ((Object[]) mSavedInstanceState
                                                .getSerializable(ARGUMENTS_BUNDLE))
                                                .toString()
                                        + ", make sure they are correct. NOTE: Integer != int");
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                e.printStackTrace();
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the argument keys into outState, so a recreation that gets its Bundle only from
        // saved state still finds the types and values.
        if (outState != null && mSavedInstanceState != null) {
            outState.putAll(mSavedInstanceState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the Intent built by the host activity's actionIntent from the target class, action
     * name and arguments.
     */
    public void triggerAction(final Class<?> activity, final String actionName,
            final Object... arguments) {
        this.getAppActivity().startActivity(
                this.getAppActivity().actionIntent(activity, actionName, arguments));
    }

    /**
     * Captures the target, action name and arguments now, and calls the activity's triggerAction
     * only when the view is clicked.
     */
    public View.OnClickListener triggerActionOnClick(final Class<?> activity, final String actionName,
            final Object... arguments) {
        return new View.OnClickListener() {
            public void onClick(View view) {
                getAppActivity().triggerAction(activity, actionName, arguments);
            }
        };
    }

    /**
     * Pops the top back stack entry synchronously; does nothing when the fragment has no
     * FragmentManager.
     */
    protected void finish() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Needs the fragment's view; getView is null before onCreateView returns one and after the
     * view is destroyed.
     */
    protected View findViewById(int id) {
        return getView().findViewById(id);
    }

    public boolean isDestoyed() {
        return mDestroyed;
    }

    protected void debug(Object d) {
        getAppActivity().debug(d);
    }

}
