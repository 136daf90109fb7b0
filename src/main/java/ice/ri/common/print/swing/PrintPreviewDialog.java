package ice.ri.common.print.swing;

import ice.debug.Debug;
import ice.pilots.html4.ThePilot;
import ice.ri.common.dialog.swing.JScrollContainer;
import ice.ri.common.dialog.swing.WholeNumberJTextField;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;
import ice.storm.print.jdk12.PageableDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import org.w3c.dom.html.HTMLDocument;

/**
 * 
 * The print preview for ice.
 * 
 */

public class PrintPreviewDialog extends JDialog implements WindowListener,
		ActionListener, ItemListener, Runnable {
	/** The component (ie. 'page').  This is what is painted. */
	private PrintComponent printPreviewComponent;

	/** The print buttin on the print preview panel. */
	private JButton printButton;

	/** The page setup button on the print preview panel. */
	private JButton pageSetupButton;

	/** The next_page button on the print preview panel. */
	private JButton nextPageButton;

	/** The prev_page button on the print preview panel. */
	private JButton prevPageButton;

	/** The first_page button on the print preview panel. */
	private JButton firstPageButton;

	/** The last_page button on the print preview panel. */
	private JButton lastPageButton;

	/** The portrait button on the print preview panel. */
	private JButton portraitButton;

	/** The landscape button on the print preview panel. */
	private JButton landscapeButton;

	/** The close button on the print preview panel. */
	private JButton closeButton;

	/** The dialog's combo boxes. */
	private JComboBox scaleComboBox, frameComboBox;

	/** The text field to hold the page number. */
	private WholeNumberJTextField pageNumberTextField;

	/** The label to describe the number of pages. */
	private JLabel pageTotalLabel;

	/** The printer performs the print work. */
	private StormPrinter printer;

	/** The page format describing the page. */
	private StormPageFormat stormPageFormat;

	/** The viewports contained in this document. 0..n */
	private Vector viewports;

	/** The current displayed page index. */
	private int pageIndex;

	/** The current viewport. */
	private Viewport currentViewPort;

	/** The main viewport. */
	private Viewport mainViewport;

	/** The scale levels available. */
	private double[] scaleLevels = { 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9,
			1.0, 1.25, 1.5, 1.75, 2.0, 3.0 };

	/** The parent frame. */
	private JFrame parentFrame;

	/** The scale factor for zooming. */
	private double scale;

	/** The original layout width of the current printer's document. */
	private double originalLayoutWidth;

	/** The scrollpane that holds the 'page'. */
	private JScrollContainer scrollContainer;

	/** The padding used between the edge of the page and the jscroll bars. */
	private int pagePadding;

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            the parent frame.
	 * @param viewport
	 *            the viewport that was printed from the ice widget.
	 * @param sPageFormat
	 *            the page format representing the page that was printed from
	 *            the ice widget.
	 */

	public PrintPreviewDialog(JFrame parent, Viewport viewport,
			StormPageFormat sPageFormat) {
		super(parent, "Print preview ", true);

		pageIndex = 0;
		scale = 1.0;
		originalLayoutWidth = 0.0;
		pagePadding = 25;

		// The dialog edits this clone, never the caller's format; showDialog returns the edited
		// clone.
		stormPageFormat = (StormPageFormat) sPageFormat.clone();

		parentFrame = parent;

		mainViewport = viewport;
		// Preview and printing work on the leaf viewports (frames). The list is never empty, so
		// element 0 always exists.
		viewports = this.getViewports(viewport.findViewportByName(viewport
				.getId()));
		currentViewPort = (Viewport) viewports.elementAt(0);
		PageSetupDialog.refreshPageDecoration(currentViewPort, stormPageFormat);

		setTitle("Print preview - " + getDocumentTitle(mainViewport));
		addWindowListener(this);

		// If the pilot is null or cannot create a printer, printer stays null and the dialog is
		// not shown (see setVisible).
		try {
			printer = currentViewPort.getPilot().createPrinter();
		} catch (NullPointerException npe) {
			Debug.trace("Pilot does not support property " + npe);
			return;
		} finally {
			if (printer != null) {
				originalLayoutWidth = printer.getDimension().width;

				// Storm page format must contain the scale factor.
				// This calculates the initial scale factor if 'fit to scale' is
				// enabled.
				if (sPageFormat.isScaleToFitEnabled()
						&& originalLayoutWidth > sPageFormat.getImageableWidth()) {
					// Fit-to-width scale is imageable width over layout width, so it only shrinks. For
					// example, a layout of 800 with an imageable width of 468 gives 0.585. If the
					// layout already fits, the scale stays 1.0.
					scale = (1 / originalLayoutWidth)
							* stormPageFormat.getImageableWidth();
					stormPageFormat.setScaleToFitEnabled(true);
					stormPageFormat.setScale(scale);
				} else if (sPageFormat.isScaleToFitEnabled()) {
					stormPageFormat.setScale(1.0);
				}
				printer.setStormPageFormat(stormPageFormat);
			}
		}
	}

	/**
	 * Display the print preview dialog.
	 */
	public StormPageFormat showDialog() {
		setVisible(true);
		return stormPageFormat;
	}

	/**
	 * Builds the GUI.
	 */
	private void setGUI() {
		closeButton = new JButton("Close");
		closeButton.addActionListener(this);
		closeButton.setMnemonic('C');

		nextPageButton = new JButton(">");
		nextPageButton.addActionListener(this);

		prevPageButton = new JButton("<");
		prevPageButton.addActionListener(this);

		firstPageButton = new JButton("|<");
		firstPageButton.addActionListener(this);

		lastPageButton = new JButton(">|");
		lastPageButton.addActionListener(this);

		printButton = new JButton("Print");
		printButton.addActionListener(this);
		printButton.setMnemonic('P');

		pageSetupButton = new JButton("Page Setup...");
		pageSetupButton.addActionListener(this);
		pageSetupButton.setMnemonic('S');

		portraitButton = new JButton("Portrait");
		portraitButton.addActionListener(this);
		portraitButton.setMnemonic('o');

		landscapeButton = new JButton("Landscape");
		landscapeButton.addActionListener(this);
		landscapeButton.setMnemonic('l');

		pageNumberTextField = new WholeNumberJTextField(pageIndex + 1, 5, 3);
		pageNumberTextField.addActionListener(this);

		pageTotalLabel = new JLabel(" of " + printer.getPageCount());

		scaleComboBox = new JComboBox();
		scaleComboBox.addItem("30%");
		scaleComboBox.addItem("40%");
		scaleComboBox.addItem("50%");
		scaleComboBox.addItem("60%");
		scaleComboBox.addItem("70%");
		scaleComboBox.addItem("80%");
		scaleComboBox.addItem("90%");
		scaleComboBox.addItem("100%");
		scaleComboBox.addItem("125%");
		scaleComboBox.addItem("150%");
		scaleComboBox.addItem("175%");
		scaleComboBox.addItem("200%");
		scaleComboBox.addItem("300%");
		scaleComboBox.addItem("Scale To Fit");
		// The selection is set before the listener is added, so setting it does not fire
		// itemStateChanged.
		setScaleComboBoxSelection();
		scaleComboBox.addItemListener(this);

		// setScaleComboBoxSelection may reset the scale to 1.0, so the printer gets the format
		// again. PrintComponent reads the format from the printer.
		printer.setStormPageFormat(stormPageFormat);

		frameComboBox = new JComboBox();
		Enumeration frames = viewports.elements();
		while (frames.hasMoreElements()) {
			Viewport tmp = (Viewport) frames.nextElement();
			frameComboBox.addItem("Frame " + tmp.getName());
		}

		// The listener is added after the items, because adding the first item selects it and
		// would fire an event.
		frameComboBox.addItemListener(this);

		printPreviewComponent = new PrintComponent(this, printer);
		scrollContainer = new JScrollContainer();
		scrollContainer.init(printPreviewComponent);
		scrollContainer.setBackground(Color.gray);

		JPanel previewControlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The frame chooser appears only when the document has more than one frame.
		if (viewports.size() > 1) {
			previewControlPanel.add(frameComboBox);
		}
		previewControlPanel.setBorder(BorderFactory
				.createEtchedBorder(EtchedBorder.LOWERED));
		previewControlPanel.add(printButton);
		previewControlPanel.add(pageSetupButton);
		previewControlPanel.add(firstPageButton);
		previewControlPanel.add(prevPageButton);
		previewControlPanel.add(pageNumberTextField);
		previewControlPanel.add(pageTotalLabel);
		previewControlPanel.add(nextPageButton);
		previewControlPanel.add(lastPageButton);
		previewControlPanel.add(scaleComboBox);
		previewControlPanel.add(portraitButton);
		previewControlPanel.add(landscapeButton);

		JPanel contentPanel = new JPanel(true);
		setContentPane(contentPanel);
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(previewControlPanel, BorderLayout.NORTH);
		contentPanel.add(scrollContainer, BorderLayout.CENTER);

		setSize(800, 600);
		// The dialog opens 10 pixels right of and below the parent frame.
		setLocation(parentFrame.getLocation().x + 10, parentFrame.getLocation().y + 10);
	}

	/**
	 * Builds the GUI before showing the dialog.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			if (printer == null)
				return;
			// The controls are built here because super.setVisible(true) blocks on this modal
			// dialog until it is hidden. Each show builds a fresh set of controls.
			setGUI();
			printPreviewComponent.repaint();
		}
		super.setVisible(visible);
	}

	/**
	 * Dispose of all resources.
	 */
	public void dispose() {
		if (printer != null) {
			printer.dispose();
		}
		super.dispose();
	}

	/**
	 * Prints the selected frame or all frames, then restores the preview.
	 */
	public void run() {
		// disable double buffering while printing
		RepaintManager currentManager = RepaintManager.currentManager(this);
		// Double buffering is off while the print jobs run and is turned back on below.
		currentManager.setDoubleBufferingEnabled(false);

		// print only the selected frame?
		if (stormPageFormat.getFramePrintFormat() == StormPageFormat.SELECTED_FRAME) {
			printer.dispose();
			Viewport viewport = (Viewport) viewports
					.elementAt(stormPageFormat.getSelectedViewportIndex());
			PageSetupDialog.refreshPageDecoration(viewport, stormPageFormat);
			printer = viewport.getPilot().createPrinter();

			// Each frame has its own layout width, so the fit scale is recomputed per printer. The
			// last computed scale stays in stormPageFormat for the preview.
			originalLayoutWidth = printer.getDimension().width;
			// if the new page is to big and the scale to fit is enabled, scale
			// to fit.
			if (stormPageFormat.isScaleToFitEnabled()
					&& originalLayoutWidth > stormPageFormat.getImageableWidth()) {
				scale = (1 / originalLayoutWidth)
						* stormPageFormat.getImageableWidth();
				stormPageFormat.setScale(scale);
			} else if (stormPageFormat.isScaleToFitEnabled()) {
				stormPageFormat.setScale(1.0);
			}
			printer.setStormPageFormat(stormPageFormat);
			print(printer);
		} else if (stormPageFormat.getFramePrintFormat() == StormPageFormat.ALL_FRAMES) {
			// print every frame
			Enumeration frames = viewports.elements();

			while (frames.hasMoreElements()) {
				Viewport viewport = (Viewport) frames.nextElement();
				PageSetupDialog.refreshPageDecoration(viewport, stormPageFormat);
				printer.dispose();
				printer = viewport.getPilot().createPrinter();

				originalLayoutWidth = printer.getDimension().width;
				// if the new page is to big and the scale to fit is enabled,
				// scale
				// to fit.
				if (stormPageFormat.isScaleToFitEnabled()
						&& originalLayoutWidth > stormPageFormat
								.getImageableWidth()) {
					scale = (1 / originalLayoutWidth)
							* stormPageFormat.getImageableWidth();
					stormPageFormat.setScale(scale);
				} else if (stormPageFormat.isScaleToFitEnabled()) {
					stormPageFormat.setScale(1.0);
				}
				printer.setStormPageFormat(stormPageFormat);
				print(printer);
			}
		}
		currentManager.setDoubleBufferingEnabled(true);

		// After printing, the preview shows the current frame again with a new printer.
		PageSetupDialog.refreshPageDecoration(currentViewPort, stormPageFormat);
		printer = currentViewPort.getPilot().createPrinter();

		printer.setStormPageFormat(stormPageFormat);
		printPreviewComponent.setPrinter(printer);
		printPreviewComponent.repaint();
	}

	/**
	 * Pass the printer to the PageableDocument of the dialog.
	 */
	private void print(StormPrinter printer) {
		PageableDocument document = new PageableDocument(printer);
		document.setPrintDialogVisible(true);
		document.print();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == closeButton) {
			setVisible(false);
			dispose();
		} else if (e.getSource() == nextPageButton) {
			// The printer's own index is the starting point, so navigation continues from the page
			// it holds.
			pageIndex = printer.getPageIndex();
			pageIndex++;
			printer.setPageIndex(pageIndex);
			scrollContainer.repaint();
		} else if (e.getSource() == prevPageButton) {
			pageIndex = printer.getPageIndex();
			pageIndex--;
			printer.setPageIndex(pageIndex);
			scrollContainer.repaint();
		} else if (e.getSource() == firstPageButton) {
			pageIndex = 0;
			printer.setPageIndex(pageIndex);
			scrollContainer.repaint();
		} else if (e.getSource() == lastPageButton) {
			// Page indices are 0-based; the last page is count - 1.
			pageIndex = printer.getPageCount() - 1;
			printer.setPageIndex(pageIndex);
			scrollContainer.repaint();
		} else if (e.getSource() == printButton) {
			// The Thread is only used as a Runnable. invokeLater runs run() on the event thread
			// after this handler returns; the thread itself is never started.
			Runnable doSwingWork = new Thread(this, "printer-thread");
			SwingUtilities.invokeLater(doSwingWork);
		} else if (e.getSource() == pageSetupButton) {
			PageSetupDialog pageSetup = new PageSetupDialog(parentFrame,
					mainViewport, stormPageFormat);
			stormPageFormat = pageSetup.showDialog();
			setScaleComboBoxSelection();
			// Changing the index fires itemStateChanged on frameComboBox, which rebuilds the
			// printer for that viewport.
			frameComboBox
					.setSelectedIndex(stormPageFormat.getSelectedViewportIndex());
			printer.setStormPageFormat(stormPageFormat);
			printPreviewComponent.setPrinter(printer);
			printPreviewComponent.setSize((int) stormPageFormat.getPageWidth()
					+ pagePadding,
					(int) stormPageFormat.getPageHeight() + pagePadding);
			scrollContainer.repaint();
		} else if (e.getSource() == portraitButton) {
			if (stormPageFormat.getOrientation() != PageFormat.PORTRAIT) {
				stormPageFormat.setOrientation(PageFormat.PORTRAIT);
				// getZoomComboBoxZoom also sets or clears scale-to-fit. For "Scale To Fit" it
				// recomputes the scale against the new orientation's imageable width.
				stormPageFormat.setScale(getZoomComboBoxZoom(scaleComboBox
						.getSelectedIndex()));
				printer.setStormPageFormat(stormPageFormat);
				// paint draws dialog.pageIndex, so this shows the first page.
				pageIndex = 0;
				printPreviewComponent
						.setSize((int) stormPageFormat.getPageWidth()
								+ pagePadding,
								(int) stormPageFormat.getPageHeight()
										+ pagePadding);

				scrollContainer.repaint();
			}
		} else if (e.getSource() == landscapeButton) {
			if (stormPageFormat.getOrientation() != PageFormat.LANDSCAPE) {
				stormPageFormat.setOrientation(PageFormat.LANDSCAPE);
				stormPageFormat.setScale(getZoomComboBoxZoom(scaleComboBox
						.getSelectedIndex()));
				printer.setStormPageFormat(stormPageFormat);
				pageIndex = 0;
				printPreviewComponent.setPrinter(printer);
				printPreviewComponent
						.setSize((int) stormPageFormat.getPageWidth()
								+ pagePadding,
								(int) stormPageFormat.getPageHeight()
										+ pagePadding);

				scrollContainer.repaint();
			}
		} else if (e.getSource() == pageNumberTextField) {
			// Values outside 1..page count are ignored. updateNavigationText then resets the field
			// to the printer's page.
			int value = pageNumberTextField.getValue();
			if ((value >= 1) && (value <= printer.getPageCount())) {
				pageIndex = value - 1;
				printer.setPageIndex(pageIndex);
				scrollContainer.repaint();
			}
		}
		updateNavigationText();
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == scaleComboBox) {
			// A JComboBox reports both deselection and selection; both recompute the same scale.
			scale = getZoomComboBoxZoom(scaleComboBox.getSelectedIndex());
			stormPageFormat.setScale(scale);
			printer.setStormPageFormat(stormPageFormat);
			pageIndex = 0;

		} else if (e.getSource() == frameComboBox) {
			setNewPreviewViewport(frameComboBox.getSelectedIndex());
			PageSetupDialog.refreshPageDecoration(currentViewPort,
					stormPageFormat);
		}

		scrollContainer.repaint();
		updateNavigationText();
	}

	/**
	 * Set a new preview viewport.
	 */
	private void setNewPreviewViewport(int viewportIndex) {
		pageIndex = 0;

		currentViewPort = (Viewport) viewports.elementAt(viewportIndex);
		printer.dispose();
		printer = currentViewPort.getPilot().createPrinter();

		// getZoomComboBoxZoom reads originalLayoutWidth for "Scale To Fit", so it must be
		// refreshed for the new viewport first.
		originalLayoutWidth = printer.getDimension().width;

		stormPageFormat
				.setScale(getZoomComboBoxZoom(scaleComboBox.getSelectedIndex()));
		// Records the frame so that printing the selected frame uses this one.
		stormPageFormat.setSelectedViewportIndex(viewportIndex);
		printer.setStormPageFormat(stormPageFormat);
		// The component takes the format from the printer, so the printer gets it first.
		printPreviewComponent.setPrinter(printer);
	}

	/**
	 * Set the scale combo box selection.
	 */
	private void setScaleComboBoxSelection() {
		if (!stormPageFormat.isScaleToFitEnabled()) {
			double scale = stormPageFormat.getScale();
			boolean found = false;
			for (int i = 0; i < scaleLevels.length; i++) {
				// Exact comparison matches only scales taken from scaleLevels.
				if (scale == scaleLevels[i]) {
					scaleComboBox.setSelectedIndex(i);
					found = true;
					break;
				}
			}
			if (!found) {
				// the scale component of storm page format does not match scale
				// levels, so set it to default 100%
				scaleComboBox.setSelectedIndex(7);
				stormPageFormat.setScale(1.0);
			}
		} else {
			// Index 13 is "Scale To Fit", one past the last scale level.
			scaleComboBox.setSelectedIndex(scaleLevels.length);
		}
	}

	/**
	 * Get the scale combo box zoom factor.
	 */
	private double getZoomComboBoxZoom(int index) {
		// Indices 0..12 are fixed zoom levels and clear scale-to-fit. Index 13 ("Scale To Fit") or
		// -1 enables it.
		if ((index >= 0) && (index < scaleLevels.length)) {
			stormPageFormat.setScaleToFitEnabled(false);
			return scaleLevels[index];
		} else {
			stormPageFormat.setScaleToFitEnabled(true);
			// The fit scale shrinks only when the layout is wider than the imageable area.
			// Otherwise it is 1.0.
			if (originalLayoutWidth > stormPageFormat.getImageableWidth()) {
				scale = (1 / originalLayoutWidth)
						* stormPageFormat.getImageableWidth();
			} else {
				scale = 1.0;
			}
			return scale;
		}
	}

	/**
	 * Get the document title for the window of the dialog.
	 */
	private String getDocumentTitle(Viewport viewport) {
		Pilot tmp = viewport.getPilot();
		// Only HTML documents give a real title. Text and image pilots get a fixed label, and
		// anything else gets an empty string.
		if (tmp instanceof ThePilot) {
			ThePilot pilot = (ThePilot) tmp;
			HTMLDocument doc = (HTMLDocument) pilot.getDocument();
			return doc.getTitle();
		} else if (tmp instanceof ice.pilots.text.ThePilot) {
			return "Text Pilot";
		} else if (tmp instanceof ice.pilots.image.ThePilot) {
			return "Image Pilot";
		} else
			return "";
	}

	/**
	 * Update the page number field and the page total label.
	 */
	private void updateNavigationText() {
		// The field shows the page 1-based.
		pageNumberTextField.setValue(printer.getPageIndex() + 1);
		pageTotalLabel.setText(" of " + printer.getPageCount());
	}

	/**
	 * Collects the leaf viewports below the given viewport, or the viewport
	 * itself if it has none.
	 */
	private Vector getViewports(Viewport viewport) {
		Vector viewports = new Vector();
		// Collects leaves depth-first in sibling order. frameComboBox and getSelectedViewportIndex
		// use these indices.
		for (Viewport childViewport = viewport.getFirstChild(); childViewport != null; childViewport = childViewport
				.getNextSibling())
			viewports.addAll(getViewports(childViewport));

		// A viewport with no children is its own leaf.
		if (viewports.isEmpty())
			viewports.add(viewport);

		return viewports;
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	public void windowActivated(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void windowOpened(WindowEvent ev) {
	}

	public void windowClosing(WindowEvent e) {
		setVisible(false);
		printer.dispose();
		dispose();
	}

	static class PrintComponent extends JComponent {
		private StormPrinter printer;
		private StormPageFormat pageFormat;
		private final PrintPreviewDialog dialog;

		PrintComponent(PrintPreviewDialog dialog, StormPrinter p) {
			this.dialog = dialog;
			printer = p;
			pageFormat = p.getStormPageFormat();
			setSize(new Dimension((int) pageFormat.getPageWidth() + dialog.pagePadding,
					(int) pageFormat.getPageHeight() + dialog.pagePadding));
		}

		public void setPrinter(StormPrinter p) {
			printer = p;
			pageFormat = p.getStormPageFormat();
		}

		/**
		 * Width and height always follow the current format plus pagePadding, whatever bounds were set.
		 */
		public int getWidth() {
			return (int) pageFormat.getPageWidth() + dialog.pagePadding;
		}

		public int getHeight() {
			return (int) pageFormat.getPageHeight() + dialog.pagePadding;
		}

		/**
		 * Size is recomputed from the current format on every call, so it follows zoom and
		 * orientation changes without an explicit setSize.
		 */
		public Dimension getPreferredSize() {
			setPreferredSize(new Dimension((int) pageFormat.getPageWidth()
					+ dialog.pagePadding, (int) pageFormat.getPageHeight()
					+ dialog.pagePadding));

			return super.getPreferredSize();
		}

		public Dimension getSize() {
			setSize(new Dimension((int) pageFormat.getPageWidth()
					+ dialog.pagePadding, (int) pageFormat.getPageHeight()
					+ dialog.pagePadding));

			return super.getSize();
		}

		/**
		 * Repaints the scroll container and paints the page.
		 */
		public void paintComponent(Graphics g) {
			dialog.scrollContainer.repaint();
			paint(g);
		}

		public void repaint() {
			super.repaint();
		}

		public void paint(Graphics g) {
			// when paint is called, first reevaluate the scrollbars information.
			// ensure that scrollbars exist after scaling changes.
			dialog.scrollContainer.updateScrollbars();

			Graphics2D g2d = (Graphics2D) g;
			Dimension componentSize = getSize();
			double x = 0;
			double y = 0;

			// The page is centered in the padded component. With a padding of 25, x = 25 / 2 =
			// 12.5, drawn at 12.
			if (pageFormat.getPageWidth() < componentSize.width) {
				x = (componentSize.width - pageFormat.getPageWidth()) / 2.0;
			}

			if (pageFormat.getPageHeight() < componentSize.height) {
				y = (componentSize.height - pageFormat.getPageHeight()) / 2.0;
			}

			// paint the white page
			g2d.setColor(Color.white);
			g2d.fillRect((int) x, (int) y, (int) pageFormat.getPageWidth(),
					(int) pageFormat.getPageHeight());

			// This child graphics starts at the page's corner and is clipped to the page, so the
			// printer draws in page coordinates.
			Graphics2D gg = (Graphics2D) g2d.create((int) x, (int) y,
					(int) pageFormat.getPageWidth(), (int) pageFormat
							.getPageHeight());

			printer.printPage(gg, dialog.pageIndex);
			gg.dispose();

			// outline the imageable area
			g2d.setColor(Color.lightGray);
			// The imageable area is outlined inside the page, offset by the format's margins.
			g2d.drawRect((int) (x + pageFormat.getMargin(StormPageFormat.LEFT)),
					(int) (y + pageFormat.getMargin(StormPageFormat.TOP)),
					(int) pageFormat.getImageableWidth(), (int) pageFormat
							.getImageableHeight());

			// draw the drop shadow
			int shadowsize = 3;
			g2d.setColor(Color.black);
			g2d.drawRect((int) x, (int) y, (int) pageFormat.getPageWidth(),
					(int) pageFormat.getPageHeight());
			// The shadow is 3 pixels wide along the right and bottom edges, shifted 3 pixels down
			// or right.
			g2d.fillRect((int) (x + pageFormat.getPageWidth()),
					(int) (y + shadowsize), shadowsize,
					(int) pageFormat.getPageHeight());
			g2d.fillRect((int) (x + shadowsize),
					(int) (y + pageFormat.getPageHeight()),
					(int) pageFormat.getPageWidth() - shadowsize, shadowsize);
		}
	}
}
