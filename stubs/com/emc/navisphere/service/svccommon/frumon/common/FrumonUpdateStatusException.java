// Stand-in for the service's FRUMON exception: the status of the enclosure firmware upgrade is unknown.
package com.emc.navisphere.service.svccommon.frumon.common;

public class FrumonUpdateStatusException extends Exception
{
    public FrumonUpdateStatusException(String msg)
    {
        super(msg);
    }
}
