/*
 * Shows a list of a UPnP renderer's RenderingControl state variables and lets the user read and
 * change them. onStart binds to SilService. Once connected, afterBind runs through
 * Apply.background and looks up the device named by the intent extra. It keeps variables that have
 * both a Set and a Get action, plus boolean parameters expanded from an allowed-value list,
 * prefetches their values into mValueCache, then installs a ControllerAdapter on the UI thread.
 * Rows read values through getVariableValue and write them through setVariableValue; both use
 * mCtrlService, so it must be found in afterBind before either is called.
 */
package cx.hoohol.silanoid.renderer;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cx.hoohol.silanoid.DeviceIfc;
import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.SilService;
import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.AllowedValue;
import org.cybergarage.upnp.AllowedValueList;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.ServiceStateTable;
import org.cybergarage.upnp.StateVariable;

public class CyberRendererCtrl
    extends ListActivity
{
    private static final String TAG = "CyberRendererCtrl";

    private ServiceConnection mConn;
    private SilService mService;

    private TextView mHeader;

    private CyberRenderer mRenderer;
    private Service mCtrlService;

    /**
     * Keyed by variable name, including the synthetic "X_Cx_Boolean…" names. It is written by
     * afterBind and setVariableValue, which are started through Apply.background, and read while
     * rows are drawn, hence the synchronized wrapper.
     */
    private Map<String, String> mValueCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renderer_control);
        mHeader = (TextView)findViewById(R.id.ctrl_header);
        // Reset here so that the null check in afterBind only sees a service found for this
        // activity's device.
        mCtrlService = null;

        mValueCache = Collections.synchronizedMap(new TreeMap<String, String>());

        // Establish a connection with the service.
        mConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                Log.v(TAG, "onServiceConnected");
                mService = ((SilService.SilBinder)service).getService();
                // afterBind posts control actions to the device, so it is handed to
                // Apply.background instead of running inside this callback.
                Apply.background(CyberRendererCtrl.this, "afterBind");
            }

            public void onServiceDisconnected(ComponentName className) {
                Log.v(TAG, "onServiceDisconnected");
                if(mService != null) {
                    mService = null;
                }
            }
        };

        // Until afterBind replaces it with the friendly name, the header shows the raw extra.
        mHeader.setText(getIntent().getStringExtra(
                "cx.hoohol.silanoid.EXTRA_RENDERER"));
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "renderer control is started");
        // Binding goes through the application context, and onStop unbinds through that same
        // context. The connected service arrives later in mConn.
        if(!getApplicationContext().bindService(
                new Intent(this, SilService.class),
                mConn, Context.BIND_AUTO_CREATE))
            Log.v(TAG, "binding failed");
    }

    @Override
    public void onStop() {
        super.onStop();
        getApplicationContext().unbindService(mConn);
    }

    /**
     * Needs mService to be set. If the extra does not name a CyberRenderer, it returns early and
     * no adapter is ever set, so the list stays empty.
     */
    public void afterBind() {
        Log.v(TAG, "UDN: " +
                getIntent().getStringExtra("cx.hoohol.silanoid.EXTRA_RENDERER"));
        DeviceIfc device =
                mService.getDevice(getIntent().getStringExtra(
                        "cx.hoohol.silanoid.EXTRA_RENDERER"));
        if(!(device instanceof CyberRenderer)) {
            return;
        }
        mRenderer = (CyberRenderer)device;
        final Vector<StateVariable> variables =
                new Vector<StateVariable>();
        ServiceStateTable stateTable;
        ServiceList services =
                mRenderer.getUpnpDevice().getServiceList();
        // Only the first service whose type starts with the RenderingControl prefix is used. The
        // prefix match accepts any version suffix, such as ":1" or ":2".
        for(Service service : services) {
            Log.v(TAG, "serviceType " + service.getServiceType());
            if(service.getServiceType().startsWith(
                    "urn:schemas-upnp-org:service:RenderingControl")) {
                mCtrlService = service;
                break;
            }
        }
        // With no RenderingControl service, an empty table yields no variables, so the adapter
        // gets no rows and getVariableValue is never reached with a null mCtrlService.
        if(mCtrlService == null) {
            stateTable = new ServiceStateTable();
        } else {
            stateTable = mCtrlService.getServiceStateTable();
        }
        Log.v(TAG, "stateTable size: " + stateTable.size());
        for(StateVariable variable : stateTable) {
            Log.v(TAG, "variable name: " +
                    variable.getName());
            String name = variable.getName();
            // special handling for Boolean variables
            if(name.equals("A_ARG_TYPE_X_Cx_BooleanParameterName")) {
                AllowedValueList valList =
                        variable.getAllowedValueList();
                // Each allowed value becomes a synthetic boolean variable. For example, the value
                // "Mute" gives "X_Cx_BooleanMute". These are not checked for Set/Get actions; they
                // use the shared BooleanParameter actions instead.
                for(AllowedValue val : valList) {
                    String parName = val.getValue();
                    StateVariable var = new StateVariable();
                    var.setName("X_Cx_Boolean" + parName);
                    var.setDataType("boolean");
                    variables.add(var);
                }
                continue;
            }
            // ignore types
            if(name.startsWith("A_ARG_TYPE")) continue;
            String action;
            // The vendor prefix moves behind it: "X_Cx_Loudness" needs "X_Cx_SetLoudness", while
            // "Volume" needs "SetVolume". The Get name is built the same way below.
            if(name.startsWith("X_Cx_")) {
                action = "X_Cx_Set" + name.substring(5);
            } else {
                action = "Set" + name;
            }
            // there is a corresponding Set action
            if(mRenderer.hasAction(action)) {
                if(name.startsWith("X_Cx_")) {
                    action = "X_Cx_Get" + name.substring(5);
                } else {
                    action = "Get" + name;
                }
                // and a corresponding Get action
                if(mRenderer.hasAction(action)) {
                    // we can have a controller for it
                    variables.add(variable);
                }
            }
        }
        // prefetch values; failed reads are kept too, so drawing a row never asks the device
        for(StateVariable var : variables) {
            mValueCache.put(var.getName(), getVariableValue(var.getName()));
        }
        // The header and list adapter are views and must be changed on the UI thread. The adapter
        // wraps the same Vector that was filled above.
        CyberRendererCtrl.this.runOnUiThread(new Runnable() {
            public void run()
            {
                mHeader.setText(mRenderer.getFriendlyName());
                ControllerAdapter adapter = new ControllerAdapter(variables);
                setListAdapter(adapter);
            }
        });
    }

    /**
     * Each row is either a checkbox for a boolean variable or a text field with a set button for
     * any other variable.
     */
    public class ControllerAdapter
            extends ArrayAdapter<StateVariable>
            implements View.OnClickListener
    {
        private LayoutInflater mInflater;
       ControllerAdapter(Vector<StateVariable> v) {
           // note: this points to mService, so it's valid also after
           // the activity is destroyed
           super(mService, 0, v);
           mInflater = ((LayoutInflater)mService
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
       }

       public View getView(int position, View v, ViewGroup parent) {
           StateVariable var = getItem(position);
           // The layout id is also stored as the view id. This lets a recycled view be reused only
           // for a row of the same kind.
           int layout = R.layout.renderer_item_ctrl;
           if(var.getDataType().equals("boolean")) {
               layout = R.layout.renderer_bool_item_ctrl;
           }
           // For example, a recycled text row offered for a boolean variable carries id
           // renderer_item_ctrl, which differs from the layout wanted here, so a fresh row is
           // inflated.
           if(v == null ||
              v.getId() != layout) {
               // LayoutInflate can run out of heap
               try {
                   v = mInflater.inflate(layout, null);
                   v.setId(layout);
               } catch (OutOfMemoryError e) {
                   // if this happens, call onLowMemory and try again,
                   // since GC has probably reclaimed some memory
                   mService.onLowMemory();
                   v = mInflater.inflate(layout, null);
                   v.setId(layout);
               }
           }
           if(var != null) {
               TextView ct = (TextView)v.findViewById(R.id.ctrl_title);
               final String name = var.getName();
               String title = name;
               // The 12-character "X_Cx_Boolean" prefix is stripped before the 5-character "X_Cx_"
               // prefix. "X_Cx_BooleanMute" shows as "Mute", "X_Cx_Loudness" as "Loudness", and
               // other names stay unchanged.
               if(name.startsWith("X_Cx_Boolean")) {
                   title = name.substring(12);
               } else if(name.startsWith("X_Cx_")) {
                   title = name.substring(5);
               }
               ct.setText(title);
               switch(layout)
               {
               case R.layout.renderer_bool_item_ctrl:
               {
                   CheckBox cb = (CheckBox)v.findViewById(R.id.ctrl_check_box);
                   String val = getVariableValue(name);
                   // Either "1" or "true" counts as checked. A cached error text such as "Invalid
                   // Value" leaves the box unchecked.
                   cb.setChecked(val.equals("1") || val.equals("true"));
                   cb.setOnClickListener(new View.OnClickListener() {
                           public void onClick(final View v) {
                               Log.v(TAG, "checkbox is clicked");
                               // The write always sends "1" or "0", whichever form the device
                               // reported on read.
                               Apply.background(CyberRendererCtrl.this,
                                       "setVariableValue",
                                       name, ((CheckBox)v).isChecked() ? "1" : "0");
                           }
                       });
                   break;
               }
               default:
               {
                   final EditText cv = (EditText)v.findViewById(R.id.ctrl_value);
                   Button cb = (Button)v.findViewById(R.id.ctrl_button);
                   cv.setText(getVariableValue(name));
                   Log.v(TAG, "var: " + var.getName() +
                           " val: '" + var.getValue() + "'");
                   cb.setOnClickListener(new View.OnClickListener() {
                           public void onClick(final View v) {
                               Log.v(TAG, "onClick set button");
                               Apply.background(CyberRendererCtrl.this,
                                       "setVariableValue",
                                       name, cv.getText().toString());
                           }
                       });
               }
               }
           }
           return v;
       }

        public void onClick(View v) {
            Log.v(TAG, "onClick fo view");
        }
    }

    /**
     * Returns the cached value if there is one. Otherwise it posts the matching Get action, with
     * Boolean parameters using X_Cx_GetBooleanParameter, and returns the output argument whose
     * related state variable is relName, caching it. On failure it returns "Invalid Action" or
     * "Invalid Value" without caching that text here.
     */
    String getVariableValue(String name) {
        String value = mValueCache.get(name);
        String parName = ""; // Boolean parameter name
        String relName = name; // relatedStateVariableName
        boolean parameter = name.startsWith("X_Cx_Boolean");
        if(parameter) {
            parName = name.substring(12);
            // Every Boolean parameter answers through one shared value argument, so the reply is
            // matched on that type name rather than on the variable's own name.
            relName = "A_ARG_TYPE_X_Cx_BooleanValue";
        }
        if(value == null) {
            String actionName;
            if(parameter) {
                actionName = "X_Cx_GetBooleanParameter";
            } else if(name.startsWith("X_Cx_")) {
                actionName = "X_Cx_Get" + name.substring(5);
            } else {
                actionName = "Get" + name;
            }
            Action action = mCtrlService.getAction(actionName);
            ArgumentList args = action.getInputArgumentList();
            for(Argument arg : args) {
                String val = "";
                String relatedName =
                        arg.getRelatedStateVariableName();
                Log.v(TAG, "in relatedName of " + arg.getName() +
                        " is " + relatedName);
                if(relatedName.equals("A_ARG_TYPE_InstanceID")) {
                    val = "0";
                } else if(relatedName.equals("A_ARG_TYPE_Channel")) {
                    val = "Master";
                } else if(relatedName.equals("A_ARG_TYPE_X_Cx_BooleanParameterName")) {
                    val = parName;
                }
                // Every input argument is assigned a value, and unknown ones get an empty string,
                // overwriting whatever the argument held before.
                arg.setValue(val);
            }
            if(!action.postControlAction())
                return "Invalid Action";
            ArgumentList oargs = action.getOutputArgumentList();
            for(Argument arg : oargs) {
                String relatedName =
                        arg.getRelatedStateVariableName();
                Log.v(TAG, "out relatedName of " + arg.getName() +
                        " is " + relatedName);
                // For example, GetVolume answers with an argument related to "Volume", which
                // matches relName "Volume".
                if(relatedName.equals(relName)) {
                    value = arg.getValue();
                    mValueCache.put(name, value);
                    return value;
                }
            }
            return "Invalid Value";
        }
        return value;
    }

    /**
     * Mirrors getVariableValue using the Set action. The cache is updated only when the post
     * succeeds, so after a failed write a redrawn row still shows the previous value.
     */
    public void setVariableValue(String name, String value) {
        String parName = ""; // Boolean parameter name
        String relName = name; // relatedStateVariableName
        boolean parameter = name.startsWith("X_Cx_Boolean");
        if(parameter) {
            parName = name.substring(12);
            relName = "A_ARG_TYPE_X_Cx_BooleanValue";
        }
        String actionName;
        if(parameter) {
            actionName = "X_Cx_SetBooleanParameter";
        } else if(name.startsWith("X_Cx_")) {
            actionName = "X_Cx_Set" + name.substring(5);
        } else {
            actionName = "Set" + name;
        }
        Action action = mCtrlService.getAction(actionName);
        ArgumentList args = action.getInputArgumentList();
        for(Argument arg : args) {
            String val = "";
            String relatedName =
                    arg.getRelatedStateVariableName();
            Log.v(TAG, "in relatedName of " + arg.getName() +
                    " is " + relatedName);
            // The value argument is checked first. For "X_Cx_BooleanMute" set to "1",
            // X_Cx_SetBooleanParameter gets "1" in its BooleanValue argument and "Mute" in its
            // parameter-name argument.
            if(relatedName.equals(relName)) {
                val = value;
            } else if(relatedName.equals("A_ARG_TYPE_InstanceID")) {
                val = "0";
            } else if(relatedName.equals("A_ARG_TYPE_Channel")) {
                val = "Master";
            } else if(relatedName.equals("A_ARG_TYPE_X_Cx_BooleanParameterName")) {
                val = parName;
            }
            arg.setValue(val);
        }
        if(action.postControlAction()) {
            mValueCache.put(name, value);
        }
    }
}
