package com.obsavan.runelitemobile.shim;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Restyles the client's sidebar as a strip of stone tabs with a collapsible
 * column of on-screen keys.
 */
final class SideBarStyle {

    private static final Color STRIP = new Color(22, 22, 22);
    private static final Color STONE_TOP = new Color(60, 52, 42);
    private static final Color STONE_BOTTOM = new Color(30, 26, 21);
    private static final Color GOLD = accent();
    /**
     * With the default accent (242, 200, 91), BRONZE is (121, 100, 46) and KEY_ON, halfway to
     * white, is (248, 227, 173). Every factor stays below 1, so each component stays in 0..255,
     * the range Color accepts.
     */
    private static final Color STONE_ON_TOP = scale(GOLD, 0.37f);
    private static final Color STONE_ON_BOTTOM = scale(GOLD, 0.18f);
    private static final Color BRONZE = scale(GOLD, 0.5f);
    private static final Color KEY_TEXT = scale(GOLD, 0.93f);
    private static final Color KEY_ON = new Color(
            (GOLD.getRed() + 255) / 2,
            (GOLD.getGreen() + 255) / 2,
            (GOLD.getBlue() + 255) / 2);

    /** The tint comes from the accent system property; the frames inherit it. */
    private static Color accent() {
        try {
            // The value is parsed as hex with no leading "#". A value such as "#F2C85B", or any
            // other text that fails to parse, falls back to the default.
            return new Color(Integer.parseInt(
                    System.getProperty("runelite.android.accent", "F2C85B"), 16));
        } catch (RuntimeException e) {
            return new Color(0xF2C85B);
        }
    }

    private static Color scale(Color c, float f) {
        return new Color(Math.round(c.getRed() * f),
                Math.round(c.getGreen() * f), Math.round(c.getBlue() * f));
    }

    private SideBarStyle() {
    }

    static void apply(JComponent panel) {
        // Only the value "true", in any letter case, leaves the client's own sidebar untouched.
        if (Boolean.getBoolean("runelite.android.classicSidebar")) {
            return;
        }
        // STRIP is #161616, the color that every tab state gets in the FlatLaf style below. Keep
        // the two equal.
        panel.setBackground(STRIP);

        // One row of tabs without scroll buttons or overflow popup.
        if (panel instanceof JTabbedPane) {
            JTabbedPane tabs = (JTabbedPane) panel;
            tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            tabs.putClientProperty("JTabbedPane.scrollButtonsPolicy", "never");
            tabs.putClientProperty("JTabbedPane.tabsPopupPolicy", "never");
        }

        // Fixed-size tabs and every FlatLaf tab color set to the strip's.
        panel.putClientProperty("FlatLaf.style",
                "tabInsets: 3,4,3,4; minimumTabWidth: 72; maximumTabWidth: 72; "
                        + "showContentSeparator: false; "
                        + "tabHeight: 52; tabAreaInsets: 4,0,4,0; "
                        + "background: #161616; selectedBackground: #161616; "
                        + "hoverColor: #161616; focusColor: #161616; "
                        + "underlineColor: #161616; inactiveUnderlineColor: #161616; "
                        + "tabSelectionHeight: 0");

        // The keypad: modifiers are on/off switches, everything else is a
        // one-shot tap.
        JPanel keys = new JPanel();
        keys.setOpaque(true);
        keys.setBackground(STRIP);
        keys.setLayout(new BoxLayout(keys, BoxLayout.Y_AXIS));
        String[] pinned = System.getProperty("runelite.android.pinnedKeys",
                "Shift,Ctrl,Alt,Space,1,2,3,4").split(",");
        for (String name : pinned) {
            int code = keyCode(name.trim());
            // A name keyCode does not know, such as a misspelling, yields 0 and gets no button.
            // "Enter" and "Esc" are understood even though they are not in the default list.
            if (code == 0) {
                continue;
            }
            keys.add(Box.createVerticalStrut(4));
            // Only modifiers become held switches. Every other key is a tap.
            keys.add(code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_ALT
                    || code == KeyEvent.VK_CONTROL ? key(name.trim(), code, panel)
                            : tap(name.trim(), code));
        }
        // The keys start hidden to match the chevron's unselected "+".
        keys.setVisible(false);

        // Collapsed by default; the "+" button reveals the keys.
        JToggleButton chevron = key("+", 0, null);
        chevron.setToolTipText("Keys");
        // key() installed a listener that would send key code 0. The chevron only shows and hides
        // the keys.
        for (ActionListener al : chevron.getActionListeners()) {
            chevron.removeActionListener(al);
        }
        chevron.addActionListener(e -> {
            boolean repeated = debounced(chevron);
            // This is set after debounced, which may have flipped the selection back, so the glyph
            // always matches the state.
            chevron.setText(chevron.isSelected() ? "-" : "+");
            if (repeated) {
                return;
            }
            if (!chevron.isSelected()) {
                // Release any held key before the keys are hidden.
                for (Component c : keys.getComponents()) {
                    // Only modifiers can be selected here, because taps clear their own selection.
                    // doClick runs their listener, which posts the release and clears their bits
                    // in sHeld.
                    if (c instanceof JToggleButton && ((JToggleButton) c).isSelected()) {
                        ((JToggleButton) c).doClick(0);
                    }
                }
            }
            keys.setVisible(chevron.isSelected());
            relayout(panel);
        });

        final JPanel keyStack = new JPanel();
        keyStack.setOpaque(true);
        keyStack.setBackground(STRIP);
        keyStack.setLayout(new BoxLayout(keyStack, BoxLayout.Y_AXIS));
        keyStack.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));
        keyStack.add(chevron);
        keyStack.add(keys);
        panel.putClientProperty("JTabbedPane.leadingComponent", keyStack);

        // This must run before fitStrip below, which narrows the pane only when no tab is
        // selected.
        keepStrip(panel);

        // Icon-only stone faces for the tabs, reapplied whenever tabs are added.
        if (panel instanceof JTabbedPane) {
            final JTabbedPane tabs = (JTabbedPane) panel;
            // Selecting a tab widens the pane, and clearing the selection narrows it again.
            tabs.addChangeListener(e -> {
                fitStrip(tabs);
                tabs.repaint();
            });
            fitStrip(tabs);
            decorateTabs(tabs);
            tabs.addContainerListener(new ContainerAdapter() {
                @Override
                public void componentAdded(ContainerEvent e) {
                    // Deferred so that decoration runs after the add has finished, not inside the
                    // pane's own event.
                    EventQueue.invokeLater(() -> decorateTabs(tabs));
                }
            });
        }

        panel.revalidate();
        panel.repaint();
        System.out.println("SideBarStyle: applied to " + panel.getClass().getName()
                + ", showing=" + panel.isShowing());
    }

    private static JToggleButton key(final String label, final int code, final JComponent panel) {
        JToggleButton b = new JToggleButton(label) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                boolean on = isSelected();
                paintFrame(g2, getWidth(), getHeight(), on || getModel().isPressed());
                String text = getText();
                boolean glyph = text.equals("+") || text.equals("-");
                g2.setFont(new Font("Serif", Font.BOLD, glyph ? 26 : 16));
                g2.setColor(on ? KEY_ON : KEY_TEXT);
                int tw = g2.getFontMetrics().stringWidth(text);
                g2.drawString(text, (getWidth() - tw) / 2,
                        (getHeight() + g2.getFontMetrics().getAscent()
                                - g2.getFontMetrics().getDescent()) / 2);
                g2.dispose();
            }
        };
        b.setFont(new Font("SansSerif", Font.BOLD, 14));
        b.setFocusable(false);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        Dimension d = new Dimension(64, 42);
        b.setPreferredSize(d);
        b.setMaximumSize(d);
        b.setMinimumSize(d);
        // Toggling holds or releases the key and updates the held modifiers.
        b.addActionListener(e -> {
            if (debounced(b)) {
                return;
            }
            boolean down = b.isSelected();
            int mask = modifierMask(code);
            // This must run before sendKey, which reads sHeld for the event's modifiers.
            sHeld = down ? sHeld | mask : sHeld & ~mask;
            System.out.println("SideBarStyle: " + label + (down ? " held" : " released")
                    + ", held mask " + sHeld);
            sendKey(code, down);
            // Repaints at once so the held or released look shows without waiting for the next
            // paint.
            b.paintImmediately(b.getVisibleRect());
        });
        return b;
    }

    /**
     * The stone panel with rivets in its corners; gold with a glow when on.
     */
    static void paintFrame(Graphics2D g2, int w, int h, boolean on) {
        // This changes stroke, paint and color on g2 without restoring them. Every caller passes a
        // copy from g.create() and disposes it afterwards.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        int inset = 2;
        // The minus one keeps drawRoundRect, which covers width + 1 pixels, inside the component.
        // A 64 x 42 key gives a 59 x 37 stone at (2, 2).
        int x = inset, y = inset, aw = w - 2 * inset - 1, ah = h - 2 * inset - 1;
        int arc = 8;

        // Glow: widest and faintest stroke first.
        if (on) {
            // Ring 3 is a 4.5 px stroke at alpha 28 and ring 1 is a 1.5 px stroke at alpha 84, so
            // the glow fades outward.
            for (int ring = 3; ring >= 1; ring--) {
                g2.setColor(new Color(GOLD.getRed(), GOLD.getGreen(), GOLD.getBlue(),
                        28 * (4 - ring)));
                g2.setStroke(new BasicStroke(ring * 1.5f));
                g2.drawRoundRect(x, y, aw, ah, arc, arc);
            }
        }
        g2.setColor(new Color(0, 0, 0, 150));
        // A dark copy offset by (1, 2) under the stone gives it a drop shadow.
        g2.fillRoundRect(x + 1, y + 2, aw, ah, arc, arc);
        g2.setPaint(new GradientPaint(0, y,
                on ? STONE_ON_TOP : STONE_TOP, 0, y + ah,
                on ? STONE_ON_BOTTOM : STONE_BOTTOM));
        g2.fillRoundRect(x, y, aw, ah, arc, arc);
        g2.setStroke(new BasicStroke(2f));
        g2.setColor(on ? GOLD : BRONZE);
        g2.drawRoundRect(x, y, aw, ah, arc, arc);
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(new Color(255, 230, 160, on ? 110 : 55));
        g2.drawLine(x + 4, y + 3, x + aw - 4, y + 3);
        g2.setColor(new Color(0, 0, 0, 120));
        g2.drawLine(x + 4, y + ah - 3, x + aw - 4, y + ah - 3);
        g2.setColor(on ? GOLD : BRONZE.brighter());
        int d = 3;
        g2.fillOval(x + 3, y + 3, d, d);
        g2.fillOval(x + aw - 3 - d, y + 3, d, d);
        g2.fillOval(x + 3, y + ah - 3 - d, d, d);
        g2.fillOval(x + aw - 3 - d, y + ah - 3 - d, d, d);
    }

    /**
     * A tab face: a stone with the tab's icon in it. Mouse events are passed
     * on to the tabbed pane so clicks still select the tab.
     */
    private static final class TabFace extends JComponent {
        private final JTabbedPane tabs;
        TabFace(JTabbedPane tabs) {
            this.tabs = tabs;
            setOpaque(false);
            setPreferredSize(new Dimension(62, 46));
            // Registers with the tooltip manager; the text comes from getToolTipText(MouseEvent).
            setToolTipText("");
            MouseAdapter pass = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { pass(e); }
                @Override public void mouseReleased(MouseEvent e) { pass(e); }
                @Override public void mouseClicked(MouseEvent e) { pass(e); }
            };
            addMouseListener(pass);
        }

        private void pass(MouseEvent e) {
            // The event is converted to the pane's coordinates so the pane finds the tab under the
            // pointer and selects it. Motion events are not passed on, so hover reaches only this
            // face.
            tabs.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, tabs));
        }

        /** The tab's tooltip, or its title when it has none. */
        @Override
        public String getToolTipText(MouseEvent event) {
            int i = tabs.indexOfTabComponent(this);
            if (i < 0) {
                return null;
            }
            String tip = tabs.getToolTipTextAt(i);
            return tip != null ? tip : tabs.getTitleAt(i);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The index is -1 when this face is no longer the component of any tab, and nothing is
            // drawn then.
            int i = tabs.indexOfTabComponent(this);
            if (i < 0) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            paintFrame(g2, getWidth(), getHeight(), tabs.getSelectedIndex() == i);
            Icon icon = tabs.getIconAt(i);
            if (icon != null) {
                icon.paintIcon(this, g2, (getWidth() - icon.getIconWidth()) / 2,
                        (getHeight() - icon.getIconHeight()) / 2);
            }
            g2.dispose();
        }
    }

    private static void decorateTabs(JTabbedPane tabs) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Component c = tabs.getTabComponentAt(i);
            // Existing faces are skipped, so repeated passes never replace them.
            if (!(c instanceof TabFace)) {
                tabs.setTabComponentAt(i, new TabFace(tabs));
            }
        }
    }

    /**
     * With no tab selected the pane is narrowed to the tab strip's width;
     * otherwise its preferred size is left to the layout.
     */
    private static void fitStrip(JTabbedPane tabs) {
        if (tabs.getSelectedIndex() < 0 && tabs.getTabCount() != 0) {
            Insets in = tabs.getInsets();
            // The 72 here matches minimumTabWidth and maximumTabWidth in the FlatLaf style, so
            // change them together. The current height is kept so that only the width shrinks.
            tabs.setPreferredSize(new Dimension(72 + in.left + in.right,
                    tabs.getHeight()));
        } else {
            // Setting null hands the preferred size back to the layout's own calculation.
            tabs.setPreferredSize(null);
        }
        // The parent lays the pane out, so the parent has to revalidate for the new width to take
        // effect.
        if (tabs.getParent() != null) {
            tabs.getParent().revalidate();
        }
    }

    /** Replaces the trailing toolbar with a styled copy of its screenshot button. */
    static void trimToolbar(JComponent panel) {
        Object t = panel.getClientProperty("JTabbedPane.trailingComponent");
        // The "rlm-trailing" name marks the replacement, so calling this again does nothing.
        if (!(t instanceof Container) || "rlm-trailing".equals(((Component) t).getName())) {
            return; // not built yet, or ours
        }
        // Find the screenshot button by its tooltip.
        AbstractButton b = find((Container) t);
        if (b == null) {
            return;
        }
        // The button leaves the client's toolbar but remains the target of the styled button's
        // clicks.
        b.getParent().remove(b);
        b.setVisible(true);
        JPanel trailing = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
        trailing.setName("rlm-trailing");
        trailing.setOpaque(true);
        trailing.setBackground(STRIP);
        trailing.add(styledButton(b));
        // Keeps the layout from stretching the trailing panel beyond its contents.
        trailing.setMaximumSize(trailing.getPreferredSize());
        panel.putClientProperty("JTabbedPane.trailingComponent", trailing);
        panel.revalidate();
        panel.repaint();
    }

    /**
     * The client's toolbar button with a frame under it, just like the keys.
     * The click forwards to the original button.
     */
    private static JButton styledButton(final AbstractButton original) {
        JButton b = new JButton() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                paintFrame(g2, getWidth(), getHeight(), getModel().isPressed());
                // The icon is read on every paint, so a changed icon on the original shows here
                // too.
                Icon icon = original.getIcon();
                if (icon != null) {
                    icon.paintIcon(this, g2, (getWidth() - icon.getIconWidth()) / 2,
                            (getHeight() - icon.getIconHeight()) / 2);
                }
                g2.dispose();
            }
        };
        b.setToolTipText(original.getToolTipText());
        b.setFocusable(false);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        Dimension d = new Dimension(64, 42);
        b.setPreferredSize(d);
        b.setMaximumSize(d);
        b.setMinimumSize(d);
        b.addActionListener(e -> {
            if (!debounced(b)) {
                original.doClick(0);
            }
        });
        return b;
    }

    /** The screenshot button, by what it carries rather than where it sits. */
    private static AbstractButton find(Container c) {
        for (Component child : c.getComponents()) {
            // The search does not look inside buttons. The first button found depth-first whose
            // tooltip contains "screenshot", in any case, wins.
            if (child instanceof AbstractButton) {
                String tip = ((AbstractButton) child).getToolTipText();
                if (tip != null && tip.toLowerCase().contains("screenshot")) {
                    return (AbstractButton) child;
                }
            } else if (child instanceof Container) {
                AbstractButton found = find((Container) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shows a hidden strip with no tab selected. */
    private static void keepStrip(JComponent panel) {
        // A panel that is already shown keeps its selection as it is.
        if (!panel.isVisible()) {
            if (panel instanceof JTabbedPane) {
                ((JTabbedPane) panel).setSelectedIndex(-1);
            }
            panel.setVisible(true);
            if (panel.getParent() != null) {
                panel.getParent().revalidate();
            }
            panel.repaint();
        }
    }

    /** AWT key codes: named keys map by name, digits by their own value. */
    private static int keyCode(String name) {
        // Digit key codes equal their character, so "7" gives VK_0 + 7, which is VK_7. Any unnamed
        // name longer than one character gives 0.
        switch (name) {
            case "Shift": return KeyEvent.VK_SHIFT;
            case "Ctrl": return KeyEvent.VK_CONTROL;
            case "Alt": return KeyEvent.VK_ALT;
            case "Space": return KeyEvent.VK_SPACE;
            case "Enter": return KeyEvent.VK_ENTER;
            case "Esc": return KeyEvent.VK_ESCAPE;
            default: return name.length() == 1 && Character.isDigit(name.charAt(0))
                    ? KeyEvent.VK_0 + (name.charAt(0) - '0') : 0;
        }
    }

    /** A one-shot key: press, type and release when tapped. */
    private static JToggleButton tap(String label, final int code) {
        JToggleButton b = key(label, code, null);
        // Marks the button so that debounced leaves its selection alone.
        b.putClientProperty("rlm-kind", "tap");
        // Drops the hold and release listener that key() installed, so a tap never changes sHeld.
        for (ActionListener al : b.getActionListeners()) {
            b.removeActionListener(al);
        }
        b.addActionListener(e -> {
            // A tap never stays selected.
            b.setSelected(false);
            if (debounced(b)) {
                return;
            }
            System.out.println("SideBarStyle: tap " + label);
            // Press, typed and release are posted to the same system event queue, so they reach
            // the canvas in that order.
            sendKey(code, true);
            // Space, Enter and digits also get a KEY_TYPED event.
            char typed = code == KeyEvent.VK_SPACE ? ' '
                    : code == KeyEvent.VK_ENTER ? '\n'
                    : code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9
                            ? (char) ('0' + (code - KeyEvent.VK_0)) : 0;
            Component canvas = gameCanvas();
            if (typed != 0 && canvas != null) {
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                        new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
                                0, KeyEvent.VK_UNDEFINED, typed));
            }
            sendKey(code, false);
        });
        return b;
    }

    /** Modifier masks of the keys currently held. */
    private static volatile int sHeld;

    /** Posts a key press or release to the game canvas, with the held modifiers in its state. */
    private static void sendKey(final int code, final boolean pressed) {
        final Component canvas = gameCanvas();
        if (canvas == null) {
            return;
        }
        // Posted key events go to the focus owner, which may be a sidebar control: the canvas asks
        // for the focus first, and the focus manager holds the events back until it has it.
        canvas.requestFocusInWindow();
        // A modifier's own mask is set on its press and cleared on its release. The key listener
        // updates sHeld before calling here, so pressing Shift with Ctrl held sends
        // SHIFT_DOWN_MASK | CTRL_DOWN_MASK, and releasing Shift sends only CTRL_DOWN_MASK.
        final int mods = modifierMask(code);
        // Modifier keys report the left location, and all other keys report the standard one.
        final KeyEvent event = new KeyEvent(canvas,
                pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
                System.currentTimeMillis(),
                pressed ? mods | sHeld : sHeld & ~mods,
                code, KeyEvent.CHAR_UNDEFINED,
                mods != 0 ? KeyEvent.KEY_LOCATION_LEFT : KeyEvent.KEY_LOCATION_STANDARD);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    /** The modifier mask for a modifier key code, 0 for any other key. */
    private static int modifierMask(int code) {
        return code == KeyEvent.VK_SHIFT ? InputEvent.SHIFT_DOWN_MASK
                : code == KeyEvent.VK_ALT ? InputEvent.ALT_DOWN_MASK
                : code == KeyEvent.VK_CONTROL ? InputEvent.CTRL_DOWN_MASK : 0;
    }

    /**
     * Treats a second action within 300 ms as a duplicate; a toggle button's
     * selection is flipped back so the duplicate leaves it unchanged.
     */
    private static boolean debounced(AbstractButton b) {
        long now = System.currentTimeMillis();
        Object last = b.getClientProperty("rlm-last");
        // The new time is stored before the check, so a steady run of actions each under 300 ms
        // apart keeps counting as duplicates, not just the second one. Taps are left out of the
        // flip because their listener has already cleared the selection.
        b.putClientProperty("rlm-last", now);
        if (last instanceof Long && now - (Long) last < 300) {
            if (b instanceof JToggleButton && !"tap".equals(b.getClientProperty("rlm-kind"))) {
                b.setSelected(!b.isSelected());
            }
            return true;
        }
        return false;
    }

    /** Revalidates the panel and its window, then repaints the panel at once. */
    private static void relayout(JComponent panel) {
        panel.revalidate();
        Window w = SwingUtilities.getWindowAncestor(panel);
        if (w != null) {
            // The window is validated as well, so a change in the strip's size is laid out right
            // away.
            w.validate();
        }
        // The panel is painted at once rather than queued, so the keys appear or vanish right
        // after the tap.
        panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
    }

    /** Looks up the client's canvas through RuneLite's injector by reflection. */
    private static Component gameCanvas() {
        try {
            Object injector = Class.forName("net.runelite.client.RuneLite")
                    .getMethod("getInjector").invoke(null);
            Object client = Class.forName("com.google.inject.Injector").getMethod("getInstance", Class.class)
                    .invoke(injector, Class.forName("net.runelite.api.Client"));
            return (Component) client.getClass().getMethod("getCanvas").invoke(client);
        } catch (Throwable t) {
            System.err.println("SideBarStyle: no game canvas: " + t);
            return null;
        }
    }
}
