// Stand-in for the connection interface of the GUI toolkit's login: one address that the GUI is logged in to.
package com.emc.guitoolkit.login;

public interface IFxConnection
{
}
