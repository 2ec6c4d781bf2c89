/*
 * Test shadow for the device's geocoder: it answers a place name with the listed addresses whose
 * first line contains it, as a geocoder on a phone would from its own data.
 */
package com.bravolor.app;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class Places {
    static final List<Address> known=new ArrayList<>();
    @Implementation protected static boolean isPresent(){ return true; }
    @Implementation protected List<Address> getFromLocationName(String name,int max,double south,double west,double north,double east){ List<Address> found=new ArrayList<>(); for(Address address:known) if(found.size()<max && address.getAddressLine(0).contains(name)) found.add(address); return found; }
}
