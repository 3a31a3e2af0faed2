/*
 * Common view of an item that has a person, a distance, a pid, a text and an adjustable comment
 * count.
 */
package com.obtania.haxi.api.interfaces;

import com.obtania.haxi.api.entities.Person;

public interface NearbyEntity
{
    public Person getPerson();

    public float getDistance();

    public String getPid();

    public String getText();

    public int getNumComments();

    public void setNumComments(int value);
}
