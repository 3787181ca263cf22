// Stand-in for a CIM object of the storage system: one <object> of the array description.
package com.emc.navisphere.host;

import com.emc.navisphere.commapi.interfaces.INaviActualParameter;
import com.emc.navisphere.commapi.interfaces.INaviInstanceName;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.commapi.interfaces.INaviValue;
import com.emc.navisphere.commapi.services.cimomManager.ICimomCluster;
import com.emc.navisphere.commapi.util.NaviAPIException;
import com.emc.navisphere.commapi.util.Param;
import com.emc.navisphere.commapi.util.ParamArrayList;
import com.emc.navisphere.commapi.util.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModelObject implements INaviObject
{
    private final StorageSystem _system;
    private final Element _element;

    ModelObject(StorageSystem system, Element element)
    {
        _system = system;
        _element = element;
    }

    public StorageSystem getSystem()
    {
        return _system;
    }

    public String getClassName()
    {
        return _element.getAttribute("class");
    }

    public INaviProperty getPropertyByName(String name)
    {
        Element source = _source(name);
        return source.hasAttribute(name) ? new Property(source.getAttribute(name)) : null;
    }

    /** The value of a property; the file must give it. */
    public String getString(String name)
    {
        Element source = _source(name);
        if (!source.hasAttribute(name)) {
            throw new IllegalStateException(getClassName() + " has no property " + name);
        }
        return source.getAttribute(name);
    }

    public boolean getBoolean(String name)
    {
        return Boolean.parseBoolean(getString(name));
    }

    public long getLong(String name)
    {
        return Long.parseLong(getString(name).trim());
    }

    /** The objects of a class, for the associations of the wrappers. */
    public List<ModelObject> getObjects(String className)
    {
        return _system.getObjects(className);
    }

    /** A property and its value, read from the object's attribute. */
    private static class Property implements INaviProperty
    {
        private final String _text;

        Property(String text)
        {
            _text = text;
        }

        public INaviValue getValue()
        {
            return new Value(_text);
        }
    }

    public INaviInstanceName getInstanceName()
    {
        return new InstanceName(this);
    }

    /** Poll: the storage system is polled, its objects give their next readings. */
    public INaviValue executeMethod(String name, INaviActualParameter[] inParams, ParamArrayList outParams)
    {
        if ("Poll".equals(name)) {
            _system.poll();
            return new Value(_system.newError(true, ""));
        }
        if ("GetCopyDescriptorList".equals(name)) return _getCopyDescriptorList();
        if ("GetEventList".equals(name)) return _getEventList(inParams, outParams);
        throw new IllegalStateException(getClassName() + " has no method " + name);
    }

    /** Changes a property, as a setter of the storage system does. */
    public void set(String name, String value)
    {
        _element.setAttribute(name, value);
    }

    /**
     * The element that gives a property now: after the n-th poll of the storage system, the
     * object's n-th <poll> reading (its last one past that) where it gives the property.
     */
    private Element _source(String name)
    {
        NodeList polls = _element.getElementsByTagName("poll");
        int n = Math.min(_system.getPolls(), polls.getLength());
        return (n > 0 && ((Element)polls.item(n - 1)).hasAttribute(name)) ? (Element)polls.item(n - 1) : _element;
    }

    /** The name of an object: the object itself and the management servers of its storage system. */
    public static class InstanceName implements INaviInstanceName
    {
        private final ModelObject _obj;

        InstanceName(ModelObject obj)
        {
            _obj = obj;
        }

        public ModelObject getObject()
        {
            return _obj;
        }

        public ICimomCluster getCimomCluster()
        {
            return _obj.getSystem();
        }
    }

    /** The model holds every property and its current reading: there is nothing to fetch again. */
    public void refreshProperties(String[] properties)
    {
    }

    /** GetCopyDescriptorList of the SAN Copy feature: the array of the storage system's copy descriptors (EV_CopyDescriptor). */
    private INaviValue _getCopyDescriptorList()
    {
        return new Value(_system.getObjects("EV_CopyDescriptor").stream().map(Value::new).toArray(INaviValue[]::new));
    }

    /** The event property that each filter type of GetEventList names: the event code, its description, its severity. */
    private static final Map<Long, String> EVENT_FILTER_PROPERTIES = Map.of(1L, "EventCode", 18L, "EventText", 4L, "EventSeverity");

    /**
     * GetEventList of an SP's event monitor agent (EM_SA): its log is the EM_Event objects with its HostName, in
     * the order of the file (the last the oldest). Reads the log from startIndex toward the first event and
     * answers up to numEvents events that pass the filters, and lastIndex: the index to read next, -1 at the end.
     */
    private INaviValue _getEventList(INaviActualParameter[] inParams, ParamArrayList outParams)
    {
        Map<String, INaviValue> in = new HashMap<String, INaviValue>();
        for (INaviActualParameter param : inParams) {
            in.put(param.getName(), param.getValue());
        }
        List<ModelObject> log = new ArrayList<ModelObject>();
        for (ModelObject event : getObjects("EM_Event")) {
            INaviProperty host = event.getPropertyByName("HostName");
            if (host != null && host.getValue().getAsString().trim().equals(getString("HostName").trim())) {
                log.add(event);
            }
        }
        long index = in.get("startIndex").getAsUInt();
        if (index >= log.size()) {
            return new Value(_system.newError(false, "The log of " + getString("HostName") + " has no event " + index));
        }
        List<Value> events = new ArrayList<Value>();
        try {
            for (; index >= 0 && events.size() < in.get("numEvents").getAsUInt(); index--) {
                if (_passesEventFilters(log.get((int)index), in.get("filterModes").getAsUInt(), in)) {
                    events.add(new Value(log.get((int)index)));
                }
            }
        } catch (RuntimeException | NaviAPIException e) {
            // an event that does not give a property that the filters read
            return new Value(_system.newError(false, "Event " + index + " of " + getString("HostName") + ": " + e.getMessage()));
        }
        outParams.add(new Param("lastIndex", index));
        outParams.add(new Param("eventlist", events.toArray(new Value[0]), "array"));
        return new Value(_system.newError(true, ""));
    }

    /**
     * @param modes the filters to apply: 1 the range of startValue to endValue, 2 the text valueString (in any
     *        case), 4 the time window of startTime to endTime, 8 the severities of valueList (5: any)
     */
    private static boolean _passesEventFilters(ModelObject event, long modes, Map<String, INaviValue> in)
        throws NaviAPIException
    {
        if ((modes & 1) != 0) {
            long value = Long.decode(event.getString(EVENT_FILTER_PROPERTIES.get(in.get("rangeFilterType").getAsUInt())).trim());
            if (value < in.get("startValue").getAsUInt() || value > in.get("endValue").getAsUInt()) {
                return false;
            }
        }
        if ((modes & 2) != 0 && !event.getString(EVENT_FILTER_PROPERTIES.get(in.get("stringFilterType").getAsUInt()))
                .toLowerCase().contains(in.get("valueString").getAsString().toLowerCase())) {
            return false;
        }
        if ((modes & 4) != 0 && (event.getLong("TimeStamp") < in.get("startTime").getAsUInt()
                                 || event.getLong("TimeStamp") > in.get("endTime").getAsUInt())) {
            return false;
        }
        if ((modes & 8) != 0) {
            long value = Long.decode(event.getString(EVENT_FILTER_PROPERTIES.get(in.get("intDiscreteFilterType").getAsUInt())).trim());
            for (INaviValue wanted : in.get("valueList").getAsArray()) {
                if (wanted.getAsUInt() == value || wanted.getAsUInt() == 5) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    Element getElement()
    {
        return _element;
    }
}
