// Stand-in for the AntForm Ant task, which no registry here serves: only the members this project uses, written from
// sdk/GUI.java and scripts/gui/GUI.xml. <antform title save stylesheet showwhenempty> holds <label>, <textProperty password>,
// <booleanProperty>, <selectionProperty values> (each with property, label, if, unless) and <controlbar> with
// <button label type="ok|reset|cancel" target>. It shows the form in a Swing window and waits: ok sets the fields as
// project properties, adds them to the save file (key=value lines) and runs its target; reset puts back the starting
// values; cancel (also closing the window) runs its target and saves nothing. The stylesheet is a properties
// file of Swing UIManager keys (#rrggbb for colours, Font.decode names for *.font keys).
package com.sardak.antform;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

public class AntForm extends Task {
	private String title = "";
	private File save;
	private File stylesheet;
	private boolean showWhenEmpty = true;
	private final List<Element> items = new ArrayList<Element>();
	private final List<Button> buttons = new ArrayList<Button>();

	public void setTitle(String title) { this.title = title; }
	public void setSave(File save) { this.save = save; }
	public void setStylesheet(File stylesheet) { this.stylesheet = stylesheet; }
	public void setShowWhenEmpty(boolean showWhenEmpty) { this.showWhenEmpty = showWhenEmpty; }

	public Label createLabel() { return add(new Label()); }
	public TextProperty createTextProperty() { return add(new TextProperty()); }
	public BooleanProperty createBooleanProperty() { return add(new BooleanProperty()); }
	public SelectionProperty createSelectionProperty() { return add(new SelectionProperty()); }
	public ControlBar createControlbar() { return new ControlBar(); }

	private <T extends Element> T add(T element) {
		items.add(element);
		return element;
	}

	@Override
	public void execute() {
		List<Element> shown = new ArrayList<Element>();
		boolean fields = false;
		PropertyHelper helper = PropertyHelper.getPropertyHelper(getProject());
		for (Element e : items) {
			if (helper.testIfCondition(e.ifProperty) && helper.testUnlessCondition(e.unlessProperty)) {
				shown.add(e);
				fields |= e instanceof Field;
			}
		}
		if (!fields && !showWhenEmpty) {
			log("Nothing to show in " + title, Project.MSG_VERBOSE);
			return;
		}
		if (GraphicsEnvironment.isHeadless()) {
			throw new BuildException("antform needs a display (set DISPLAY)");
		}
		style();
		Form form = new Form(shown);
		try {
			SwingUtilities.invokeAndWait(form::show);
			form.closed.await();
		} catch (Exception e) {
			throw new BuildException(e);
		}
		if (form.answers != null) {
			for (Map.Entry<String, String> answer : form.answers.entrySet()) {
				getProject().setProperty(answer.getKey(), answer.getValue());
			}
			save(form.answers);
		}
		if (form.chosen != null && form.chosen.target != null) {
			getProject().executeTarget(form.chosen.target);
		}
	}

	/** Adds the answers to the save file, keeping what earlier forms saved there. */
	private void save(Map<String, String> answers) {
		if (save == null) {
			return;
		}
		try {
			Map<String, String> all = new LinkedHashMap<String, String>();
			if (save.exists()) {
				for (String line : Files.readAllLines(save.toPath(), StandardCharsets.UTF_8)) {
					int eq = line.indexOf('=');
					if (eq > 0) {
						all.put(line.substring(0, eq), line.substring(eq + 1));
					}
				}
			}
			all.putAll(answers);
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : all.entrySet()) {
				text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			}
			Files.write(save.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new BuildException("Cannot save " + save, e);
		}
	}

	private void style() {
		if (stylesheet == null || !stylesheet.isFile()) {
			return;
		}
		Properties style = new Properties();
		try (InputStream in = new FileInputStream(stylesheet)) {
			style.load(in);
		} catch (IOException e) {
			throw new BuildException("Cannot read " + stylesheet, e);
		}
		for (String key : style.stringPropertyNames()) {
			String value = style.getProperty(key).trim();
			if (value.startsWith("#")) {
				UIManager.put(key, Color.decode(value));
			} else if (key.endsWith(".font")) {
				UIManager.put(key, Font.decode(value));
			} else {
				UIManager.put(key, value);
			}
		}
	}

	/** The window of one form; its fields are read on the event thread when ok is pressed. */
	private class Form {
		final List<Element> shown;
		final Map<Field, JComponent> widgets = new LinkedHashMap<Field, JComponent>();
		final CountDownLatch closed = new CountDownLatch(1);
		Button chosen;
		Map<String, String> answers;
		JFrame frame;

		Form(List<Element> shown) {
			this.shown = shown;
		}

		void show() {
			frame = new JFrame(title);
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4, 8, 4, 8);
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			int row = 0;
			for (Element e : shown) {
				c.gridy = row++;
				if (e instanceof Label) {
					JTextArea text = new JTextArea(getProject().replaceProperties(((Label) e).text.toString().trim()));
					text.setEditable(false);
					text.setFocusable(false);
					text.setOpaque(false);
					text.setFont(UIManager.getFont("Label.font"));
					c.gridx = 0;
					c.gridwidth = 2;
					panel.add(text, c);
				} else {
					Field f = (Field) e;
					JComponent widget = f.widget(getProject().getProperty(f.property));
					widgets.put(f, widget);
					c.gridx = 0;
					c.gridwidth = 1;
					panel.add(new JLabel(f.label), c);
					c.gridx = 1;
					panel.add(widget, c);
				}
			}
			JPanel bar = new JPanel();
			Button cancel = null;
			for (Button b : buttons) {
				JButton button = new JButton(b.label);
				button.addActionListener(event -> press(b));
				bar.add(button);
				if ("ok".equalsIgnoreCase(b.type) && frame.getRootPane().getDefaultButton() == null) {
					frame.getRootPane().setDefaultButton(button);
				}
				if ("cancel".equalsIgnoreCase(b.type)) {
					cancel = b;
				}
			}
			Button onClose = cancel;
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent event) {
					chosen = onClose;
				}

				@Override
				public void windowClosed(WindowEvent event) {
					closed.countDown();
				}
			});
			c.gridy = row;
			c.gridx = 0;
			c.gridwidth = 2;
			panel.add(bar, c);
			frame.getContentPane().add(panel);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			frame.toFront();
		}

		void press(Button b) {
			if (b != null && "reset".equalsIgnoreCase(b.type)) {
				for (Map.Entry<Field, JComponent> w : widgets.entrySet()) {
					w.getKey().set(w.getValue(), getProject().getProperty(w.getKey().property));
				}
				return;
			}
			chosen = b;
			if (b != null && "ok".equalsIgnoreCase(b.type)) {
				answers = new LinkedHashMap<String, String>();
				for (Map.Entry<Field, JComponent> w : widgets.entrySet()) {
					answers.put(w.getKey().property, w.getKey().get(w.getValue()));
				}
			}
			frame.dispose();
		}
	}

	/** An element of the form, shown when its if property is set and its unless property is not. */
	public static class Element {
		String ifProperty;
		String unlessProperty;

		public void setIf(String ifProperty) { this.ifProperty = ifProperty; }
		public void setUnless(String unlessProperty) { this.unlessProperty = unlessProperty; }
	}

	public static class Label extends Element {
		final StringBuilder text = new StringBuilder();

		public void addText(String text) { this.text.append(text); }
	}

	/** A field that edits one property. */
	public abstract static class Field extends Element {
		String property;
		String label = "";

		public void setProperty(String property) { this.property = property; }
		public void setLabel(String label) { this.label = label; }

		abstract JComponent widget(String value);
		abstract void set(JComponent widget, String value);
		abstract String get(JComponent widget);
	}

	public static class TextProperty extends Field {
		boolean password;

		public void setPassword(boolean password) { this.password = password; }

		JComponent widget(String value) {
			JTextField field = password ? new JPasswordField(20) : new JTextField(20);
			set(field, value);
			return field;
		}
		void set(JComponent widget, String value) { ((JTextField) widget).setText(value == null ? "" : value); }
		String get(JComponent widget) {
			return password ? new String(((JPasswordField) widget).getPassword()) : ((JTextField) widget).getText();
		}
	}

	public static class BooleanProperty extends Field {
		JComponent widget(String value) {
			JCheckBox box = new JCheckBox();
			set(box, value);
			return box;
		}
		void set(JComponent widget, String value) { ((JCheckBox) widget).setSelected(Project.toBoolean(value)); }
		String get(JComponent widget) { return String.valueOf(((JCheckBox) widget).isSelected()); }
	}

	public static class SelectionProperty extends Field {
		String[] values = new String[0];

		public void setValues(String values) { this.values = values.split(","); }

		JComponent widget(String value) {
			JComboBox<String> box = new JComboBox<String>(values);
			set(box, value);
			return box;
		}
		void set(JComponent widget, String value) {
			JComboBox<?> box = (JComboBox<?>) widget;
			box.setSelectedIndex(values.length > 0 ? 0 : -1);
			for (int i = 0; i < values.length; i++) {
				if (values[i].trim().equalsIgnoreCase(value == null ? "" : value.trim())) {
					box.setSelectedIndex(i);
				}
			}
		}
		String get(JComponent widget) { return String.valueOf(((JComboBox<?>) widget).getSelectedItem()).trim(); }
	}

	public class ControlBar {
		public Button createButton() {
			Button b = new Button();
			buttons.add(b);
			return b;
		}
	}

	public static class Button {
		String label = "";
		String type = "ok";
		String target;

		public void setLabel(String label) { this.label = label; }
		public void setType(String type) { this.type = type; }
		public void setTarget(String target) { this.target = target; }
	}
}
