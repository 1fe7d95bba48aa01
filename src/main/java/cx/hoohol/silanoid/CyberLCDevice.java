/*
 * Hosted UPnP device that dispatches incoming actions by reflection and batches state changes into
 * LastChange events. actionControlReceived calls a public method named "action" plus the action
 * name, taking an Action, on this instance. start() creates one LastChangeNode for each service
 * that has a LastChange variable. setStateVariableValue queues changes in those nodes, and flush
 * writes the queued XML into the LastChange variable. A new subscriber first receives a snapshot
 * of the service's variables that are not evented directly.
 */
package cx.hoohol.silanoid;

import cx.hoohol.util.Apply;
import cx.hoohol.util.Log;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.ServiceStateTable;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.event.SubscriptionRequest;
import org.cybergarage.xml.Node;

public class CyberLCDevice extends Device implements Device.ActionListener, Device.QueryListener {
    private final static String TAG = "CyberLCDevice";

    private final static String LAST_CHANGE = "LastChange";
    private final static String EVENT = "Event";
    private final static String INSTANCE_ID = "InstanceID";
    private final static String EVENT_XMLNS = "urn:schemas-upnp-org:metadata-1-0/";
    private final static String A_ARG_TYPE = "A_ARG_TYPE";
    private final static String CHANNEL = "channel";
    private final static String MASTER = "Master";
    private final static String VAL = "val";

    /**
     * Class searched for the action handlers. Handlers are invoked on this object, so it must be
     * this object's class or one of its supertypes.
     */
    private Class mDeviceClass = null;
    private List<LastChangeNode> mLastChangeNodes;

    public CyberLCDevice(Class cls) {
        super();
        mDeviceClass = cls;
        mLastChangeNodes = new LinkedList<LastChangeNode>();
    }

    /**
     * The nodes must be built before super.start(), because the subscription and flush paths look
     * them up.
     */
    public boolean start() {
        ServiceList serviceList = getServiceList();
        for (Service service : serviceList) {
            if (service.hasStateVariable(LAST_CHANGE)) {
                Log.v(TAG, LAST_CHANGE + " Service found");
                mLastChangeNodes.add(new LastChangeNode(service, service.getStateVariable(LAST_CHANGE)));
            } else {
                Log.v(TAG, "No " + LAST_CHANGE + " in Service");
            }
        }
        setNMPRMode(true);
        return super.start();
    }

    /**
     * The full snapshot is flushed with eventing switched off. The LastChange variable therefore
     * already holds every value when the base handler processes the new subscription.
     */
    public synchronized void deviceEventNewSubscriptionReceived(Service service, SubscriptionRequest subReq) {
        for (LastChangeNode node : mLastChangeNodes) {
            if (!service.getServiceID().equals(node.getService().getServiceID()))
                continue;

            Log.v(TAG, "Start " + LAST_CHANGE + " subscription of" + service.getServiceID());
            node.setAllValues();
            node.setSendEvents(false);
            node.flush();
            node.setSendEvents(true);
            break;
        }

        StateVariable stateVar = service.getStateVariable(LAST_CHANGE);
        if (stateVar != null) {
            stateVar.setSendEvents(false);
            stateVar.setSendEvents(true);
        }

        super.deviceEventNewSubscriptionReceived(service, subReq);
    }

    /**
     * Returning false answers no state-variable queries here.
     */
    public boolean queryControlReceived(StateVariable var) {
        Log.v(TAG, "queryControlReceived " + var.getName());
        return false;
    }

    public boolean actionControlReceived(Action action) {
        String name = action.getName();

        Log.v(TAG, "actionControlReceived " + name);

        boolean isOk = false;

        try {
            Log.v(TAG, "searching for method " + name);
            // For example, action "Play" looks up a public actionPlay(Action). getMethod finds
            // only public methods.
            Method m = mDeviceClass.getMethod("action" + name, new Class[] {Action.class});
            Log.v(TAG, "method found");
            isOk = (Boolean)m.invoke(this, action);
        } catch (NoSuchMethodException e) {
            action.setStatus(401, "Action '" + name + "' not implemented");
            isOk = false;
        } catch (Exception e) {
            // A handler that throws, or returns null, fails the action with its own error.
            action.setStatus(501, "Action '" + name + "' failed: " + (e.getCause() != null ? e.getCause() : e));
            isOk = false;
        }

        return isOk;
    }

    public void flushEvents() {
        // The method is passed by name as a string, so renaming flushEvents_ or making it
        // non-public breaks this.
        Apply.background(this, "flushEvents_");
    }

    public void flushEvents_() {
        Log.v(TAG, "flushEvents");

        for (LastChangeNode node : mLastChangeNodes)
            node.flush();
    }

    public String getArgumentValue(Action action, String name) {
        Argument arg = action.getArgument(name);
        return arg.getValue();
    }

    public void setArgumentValue(Action action, String name, String value) {
        Argument arg = action.getArgument(name);
        arg.setValue(value);
    }

    public String getRelatedArgument(Action action, String argName, String stateVarName) {
        Argument arg = action.getArgument(argName);
        // Copies the service's current state-variable value into the named argument and also
        // returns it.
        String value = action.getService().getStateVariable(stateVarName).getValue();
        arg.setValue(value);
        return value;
    }

    /**
     * Sets the variable directly, without queuing a LastChange entry as setStateVariableValue
     * does.
     */
    public void setRelatedVariable(Action action, String stateVarName, String value) {
        StateVariable stateVar = action.getService().getStateVariable(stateVarName);
        stateVar.setValue(value);
    }

    public void setStateVariableValue(String name, String value) {
        Log.v(TAG, "setStateVariableValue " + name);

        // The variable is found by name across the whole device, and its owning service decides
        // which LastChange node receives the entry. A service without a node gets only the direct
        // set.
        StateVariable var = getStateVariable(name);
        Service service = var.getService();
        for (LastChangeNode node : mLastChangeNodes) {
            Log.v(TAG, "compare: " + service.getServiceID() + " with " + node.getService().getServiceID());
            if (service.getServiceID().equals(node.getService().getServiceID())) {
                Log.v(TAG, "addLastChangeValue " + name);
                node.addValue(name, value);
                break;
            }
        }
        var.setValue(value);
    }

    /**
     * Called from each LastChangeNode constructor, so it decides the xmlns of every LastChange
     * document.
     */
    public String getEventDataXmlns(Service service) {
        return EVENT_XMLNS;
    }

    /**
     * One LastChange document per service: an Event root with a single InstanceID val="0" whose
     * children are the pending changes. mFlushed is true while no changes are pending.
     */
    class LastChangeNode extends Node {

        private Service mService;
        private Node mInstanceId;
        private boolean mFlushed;
        private StateVariable mLastChange;

        LastChangeNode(Service service, StateVariable lastChange) {
            super(EVENT);
            mService = service;
            setAttribute("xmlns", getEventDataXmlns(service));
            mInstanceId = new Node(INSTANCE_ID);
            add(mInstanceId);
            mInstanceId.setAttribute(VAL, "0");
            mLastChange = lastChange;
            mFlushed = true;
        }

        public Service getService() {
            return mService;
        }

        /**
         * Skips variables that send events themselves and all A_ARG_TYPE variables. Values are
         * appended to any entries already pending.
         */
        public synchronized void setAllValues() {
            ServiceStateTable stateTable = mService.getServiceStateTable();

            for (StateVariable var : stateTable) {
                if (var.isSendEvents() == true)
                    continue;

                String name = var.getName();
                if (name.startsWith(A_ARG_TYPE))
                    continue;

                String value = var.getValue();
                addValue(name, value);
            }
        }

        public void setSendEvents(boolean set) {
            mLastChange.setSendEvents(set);
        }

        /**
         * Repeated names are appended, not replaced. addValue("Volume", "30") adds <Volume
         * val="30" channel="Master"/>, because names starting with "Volume" get the Master
         * channel.
         */
        public synchronized void addValue(String name, String value) {
            Node node = new Node(name);
            node.setAttribute(VAL, value);
            if (name.startsWith("Volume"))
                node.setAttribute(CHANNEL, MASTER);
            mInstanceId.add(node);
            mFlushed = false;
        }

        /**
         * Writes the whole Event document into LastChange and then empties InstanceID, so each
         * flush carries only the changes since the last one. It does nothing when no changes are
         * pending.
         */
        public synchronized void flush() {
            Log.v(TAG, "flush " + mService.getServiceID());
            if (mFlushed == false)
            {
                String xml = toString();
                Log.v(TAG, "flush LastChange: \"" + xml + "\"");
                mLastChange.setValue(xml);
                mInstanceId.removeAllNodes();
                mFlushed = true;
            }
        }

    }

}
