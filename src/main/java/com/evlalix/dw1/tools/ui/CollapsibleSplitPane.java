/*
 * Builds a horizontal split pane with one-touch arrow buttons and shows only one of the divider's
 * two arrow buttons at a time. The constructor finds the buttons by searching the divider that the
 * look and feel creates. It then listens for resizes of the left component: when that component's
 * width reaches zero the pane counts as collapsed, and the second button replaces the first.
 */
package com.evlalix.dw1.tools.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

/**
 * Allows a split pane component to be collapsed and expanded.
 */
public class CollapsibleSplitPane extends JSplitPane
   implements ComponentListener
{
   private Component leftComponent;
   private Component rightComponent;
   private JButton leftButton;
   private JButton rightButton;
   
   /**
    * True only while the left component's width is zero; updateButtons shows the first found
    * button when false and the second when true.
    */
   private boolean collapsed = false;
   
   public CollapsibleSplitPane(Component left, Component right)
   {
      super(JSplitPane.HORIZONTAL_SPLIT, left, right);
      this.leftComponent = left;
      this.rightComponent = right;
      
      // Must come before findButtons, because the divider's arrow buttons that findButtons
      // collects exist only once one-touch expansion is turned on.
      setOneTouchExpandable(true);
      
      leftComponent.addComponentListener(this);
      rightComponent.addComponentListener(this);
      
      // The button fields must be filled before updateButtons, which dereferences both of them.
      findButtons();
      updateButtons();
   }
   
   private void updateButtons()
   {
      leftButton.setVisible(!collapsed);
      rightButton.setVisible(collapsed);
   }
   
   private void findButtons()
   {
      // Requires a BasicSplitPaneDivider among the pane's direct children with at least two
      // buttons inside it; buttons are taken in depth-first child order, so index 0 and 1 are the
      // first two found.
      ArrayList list = collectButtons(findDivider(this));
      leftButton = (JButton)list.get(0);
      rightButton = (JButton)list.get(1);
   }
   
   private Container findDivider(Container comp)
   {
      ArrayList list = new ArrayList();
      
      Component[] c = comp.getComponents();
      for (int i = 0; i < c.length; i++)
      {
         if (c[i] instanceof BasicSplitPaneDivider)
         {
            return (BasicSplitPaneDivider) c[i];
         }
      }
      
      return null;
   }
   
   /**
    * Walks the tree depth-first and returns every JButton found; a JButton is matched before the
    * Container test, so nothing inside a button is searched.
    */
   private ArrayList collectButtons(Container comp)
   {
      ArrayList list = new ArrayList();
      
      Component[] c = comp.getComponents();
      for (int i = 0; i < c.length; i++)
      {
         if (c[i] instanceof JButton)
         {
            list.add(c[i]);
         }
         else if (c[i] instanceof Container)
         {
            list.addAll(collectButtons((Container) c[i]));
         }
      }
      
      return list;
   }
   
   public void componentHidden(ComponentEvent event)
   {
   }
   
   public void componentMoved(ComponentEvent event)
   {
   }
   
   public void componentShown(ComponentEvent event)
   {
   }
   
   public void componentResized(ComponentEvent event)
   {
      // Resizes of the right component are ignored; only the left component's width decides the
      // collapsed state.
      if (event.getComponent() == leftComponent)
      {
         // collapsed if left component is hidden
         collapsed = (leftComponent.getWidth() == 0);
         updateButtons();
      }
   }
}
