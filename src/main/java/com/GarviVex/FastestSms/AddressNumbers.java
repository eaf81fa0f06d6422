package com.GarviVex.FastestSms;

import java.util.HashSet;

/**
 * The HashSet keeps each number string once, so duplicate adds are dropped.
 */
public class AddressNumbers
{
    public HashSet<String> numbers;
    public String lastFrom;
}
