/*
 * Calls into the Dalvik runtime's external-allocation accounting through reflection, so that
 * BitmapManager can invoke trackExternalFree before retrying a failed allocation. The constructor
 * looks up dalvik.system.VMRuntime, its runtime instance and its methods once. Any failure clears
 * every field, so a null runtime marks the feature as unavailable. freeExternalMemory then only
 * logs and returns false.
 */
package com.garranor;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MemoryAllocator {
	private Object runtime = null;
	private Method trackExternalAllocation = null;
	private Method freeExternalAllocation = null;
	private Method getExternalAllocation = null;
	
	/**
	 * Each caught reflection failure sets initialized to false. This includes a runtime that lacks
	 * the class or one of these methods.
	 */
	public MemoryAllocator() {
		boolean initialized = true;
      try {
        Class<?> vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
        this.runtime = vmRuntimeClass.getMethod("getRuntime").invoke(null);
        this.trackExternalAllocation = vmRuntimeClass.getMethod("trackExternalAllocation", long.class);
        this.freeExternalAllocation = vmRuntimeClass.getMethod("trackExternalFree", long.class);
        this.getExternalAllocation = vmRuntimeClass.getMethod("getExternalBytesAllocated");
      }
      catch (ClassNotFoundException e) {
          e.printStackTrace();
          initialized = false;
      }
      catch (SecurityException e) {
          e.printStackTrace();
          initialized = false;
      }
      catch (NoSuchMethodException e) {
          e.printStackTrace();
          initialized = false;
      }
      catch (IllegalArgumentException e) {
          e.printStackTrace();
          initialized = false;
      }
      catch (IllegalAccessException e) {
          e.printStackTrace();
          initialized = false;
      }
      catch (InvocationTargetException e) {
          e.printStackTrace();
          initialized = false;
      }

		if (!initialized) {
			Log.i("MemoryAllocator", "VMRuntime hack does not work!");
			this.runtime = null;
			this.trackExternalAllocation = null;
			this.freeExternalAllocation = null;
			this.getExternalAllocation = null;
		}
	}

	/**
	 * Frees tracked allocation.
	 * @return whether hack was successful
	 */
	public boolean freeExternalMemory(long size)
	{
		boolean result = false;		
		if (this.runtime == null) {
			Log.i ("MemoryAllocator", "Can not free memory with null runtime.");
		}
		else {
			// Returns the Boolean that the method yields, or true for any other return value
			// including null. Returns false when runtime is missing or the reflective call throws
			// one of the caught exceptions.
			try {
				Object res = this.freeExternalAllocation.invoke(this.runtime, size);
				if (res instanceof Boolean) {
					result = ((Boolean) res).booleanValue();
				}
				else {
					result = true;
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return result;
	}
}
