/*
 * Returns the registrar's components in order, replacing each one with a non-null c() name by the
 * result of a() given a factory that runs the original factory inside a c_2 trace section of that
 * name.
 */
package com.google.firebase.events;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Component;
import com.google.firebase.components.v;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of every named component in a trace section.
 */
public class b_2 implements v {

  @Override
  public List<Component<?>> a(ComponentRegistrar registrar) {
    List<Component<?>> components = new ArrayList<>();
    for (Component<?> component : registrar.getComponents()) {
      String name = component.c();
      if (name != null) {
        Component original = component;
        component = original.a(container -> {
          try {
            c_2.a(name);
            return original.getFactory().create(container);
          } finally {
            // Runs in finally, so the section ends even if the factory throws.
            c_2.a();
          }
        });
      }
      components.add(component);
    }
    return components;
  }
}
