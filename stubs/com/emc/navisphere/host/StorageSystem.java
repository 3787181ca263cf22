// Stand-in for the storage system: an in-memory model loaded from an array-description XML file.
package com.emc.navisphere.host;

import com.emc.navisphere.commapi.services.cimomManager.ICimom;
import com.emc.navisphere.commapi.services.cimomManager.ICimomCluster;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StorageSystem implements ICimomCluster
{
    private static StorageSystem _current = null;

    private final Element _root;
    private final List<ModelObject> _objects = new ArrayList<ModelObject>();
    private int _polls = 0;

    private StorageSystem(Element root)
    {
        _root = root;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("object".equals(n.getNodeName())) {
                _objects.add(new ModelObject(this, (Element)n));
            }
        }
    }

    /** Loads the array description and makes it the current storage system. */
    public static StorageSystem load(File file) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(file).getDocumentElement();
        _current = new StorageSystem(root);
        return _current;
    }

    public static StorageSystem get()
    {
        return _current;
    }

    /** A host setting: an attribute of the root element, null when the file does not give it. */
    public String getSetting(String name)
    {
        return _root.hasAttribute(name) ? _root.getAttribute(name) : null;
    }

    /** The objects of one CIM class, in the order of the file. */
    public List<ModelObject> getObjects(String className)
    {
        List<ModelObject> list = new ArrayList<ModelObject>();
        for (ModelObject obj : _objects) {
            if (obj.getClassName().equals(className)) {
                list.add(obj);
            }
        }
        return list;
    }

    /** The control station's answer to a command line: its <command> element, null when the file does not describe the line. */
    public Element getCommand(String line)
    {
        for (Node n = _root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("command".equals(n.getNodeName()) && line.equals(((Element)n).getAttribute("line"))) {
                return (Element)n;
            }
        }
        return null;
    }

    /** Every object of the model, in the order of the file. */
    public List<ModelObject> getObjects()
    {
        return new ArrayList<ModelObject>(_objects);
    }

    /** The objects under <selected>: the packages that the user selected in the wizard. */
    public List<ModelObject> getSelected()
    {
        List<ModelObject> list = new ArrayList<ModelObject>();
        NodeList selected = _root.getElementsByTagName("selected");
        for (int i = 0; i < selected.getLength(); i++) {
            for (Node n = selected.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("object".equals(n.getNodeName())) {
                    list.add(new ModelObject(this, (Element)n));
                }
            }
        }
        return list;
    }

    /** A poll of the storage system: its objects give their next <poll> readings. */
    public void poll()
    {
        _polls++;
    }

    public int getPolls()
    {
        return _polls;
    }

    /** The error object that a method answers: whether it succeeded, and why not. */
    public ModelObject newError(boolean success, String why)
    {
        Element element = _root.getOwnerDocument().createElement("object");
        element.setAttribute("class", "EV_ERROR");
        element.setAttribute("Success", String.valueOf(success));
        element.setAttribute("Why", why);
        return new ModelObject(this, element);
    }

    /** A file that the storage system serves (control station, host agents): its <file> element, null when the file does not describe that path. */
    public Element getFile(String path)
    {
        for (Node n = _root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("file".equals(n.getNodeName()) && path.equals(((Element)n).getAttribute("path"))) {
                return (Element)n;
            }
        }
        return null;
    }

    /** Adds an object of a class with its properties, as the storage system does when it records one. */
    public ModelObject addObject(String className, Map<String, String> properties)
    {
        Element element = _root.getOwnerDocument().createElement("object");
        element.setAttribute("class", className);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            element.setAttribute(property.getKey(), property.getValue());
        }
        _root.appendChild(element);
        ModelObject obj = new ModelObject(this, element);
        _objects.add(obj);
        return obj;
    }

    /** The paths of the files that the storage system serves, in the order of the file. */
    public List<String> getFilePaths()
    {
        List<String> paths = new ArrayList<String>();
        for (Node n = _root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("file".equals(n.getNodeName())) {
                paths.add(((Element)n).getAttribute("path"));
            }
        }
        return paths;
    }

    /** Takes an object out of the model, as the storage system does when it deletes what the object stands for. */
    public void removeObject(ModelObject obj)
    {
        _objects.remove(obj);
        obj.getElement().getParentNode().removeChild(obj.getElement());
    }

    /** The active management server: the first address of the setting spAddresses, at https. */
    public ICimom getActiveClusterMember()
    {
        String addresses = getSetting("spAddresses");
        if (addresses == null || addresses.isBlank()) {
            throw new IllegalStateException("The array description gives no setting spAddresses");
        }
        try {
            URL url = new URL("https://" + addresses.split(",")[0].trim());
            return () -> url;
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Not an address: " + addresses, e);
        }
    }

    /** The other storage systems of the domain: each <system> element under <domain>, described as an array. */
    public List<StorageSystem> getDomainSystems()
    {
        List<StorageSystem> systems = new ArrayList<StorageSystem>();
        NodeList domains = _root.getElementsByTagName("domain");
        for (int i = 0; i < domains.getLength(); i++) {
            for (Node n = domains.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("system".equals(n.getNodeName())) {
                    systems.add(new StorageSystem((Element)n));
                }
            }
        }
        return systems;
    }

    /**
     * The SP whose management server answers at the URL: the EV_SPDevice at the place of the URL's
     * host in the setting spAddresses; null when none is there.
     */
    public ModelObject getSPAt(String url) throws java.net.MalformedURLException
    {
        String host = new java.net.URL(url).getHost();
        String addresses = getSetting("spAddresses");
        List<String> hosts = (addresses == null) ? List.of()
                : java.util.Arrays.stream(addresses.split(",")).map(String::trim).filter(a -> !a.isEmpty()).toList();
        List<ModelObject> sps = getObjects("EV_SPDevice");
        int index = hosts.indexOf(host);
        return (index < 0 || index >= sps.size()) ? null : sps.get(index);
    }
}
