/*
 * A UPnP icon with fixed dimensions whose image data is read from a class-path resource each time
 * it is requested.
 */
package com.branemex.xgw2000.impl.gateway.upnp.rootdevice;

import java.io.InputStream;

import org.osgi.service.upnp.UPnPIcon;

public final class Icon implements UPnPIcon
{
  private int height;
  private int width;
  private int depth;
  private String type;
  private String name;
  
  /**
   * The parameter order is height, width, depth.
   */
  public Icon(int h, int w, int d, String type, String resName)
  {
    height = h;
    width = w;
    depth = d;
    this.type = type;
    this.name = resName;
  }
  
  public int getHeight()
  {
    return height;
  }
  
  public int getSize()
  {
    // Returns -1, which UPnPIcon defines as an unknown size.
    return -1;
  }

  public int getWidth()
  {
    return width;
  }

  public int getDepth()
  {
    return depth;
  }

  public String getMimeType()
  {
    return type;
  }

  public InputStream getInputStream()
  {
    // The resource is resolved relative to this class, so names beginning with "/" start from the
    // class-path root; a missing resource yields null.
    return getClass().getResourceAsStream(name);
  }
}
