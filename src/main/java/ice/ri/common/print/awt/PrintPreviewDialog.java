/*
 * Shows a modal preview of how a viewport's content will print, page by page, and can send it to
 * an AWT PrintJob. The constructor collects the leaf viewports, creates a StormPrinter from the
 * first leaf's pilot and gives it a private copy of the page format. Showing the dialog builds the
 * controls. Their listeners change the page index, zoom, orientation, frame or page setup, pass
 * the format to the printer again and repaint. The nested PrintComponent draws the printer's
 * current page inside a ScrollContainer, reading pageIndex, pagePadding and scrollContainer
 * straight from the dialog.
 */
package ice.ri.common.print.awt;

import ice.debug.Debug;
import ice.pilots.html4.ThePilot;
import ice.ri.common.dialog.awt.ScrollContainer;
import ice.ri.common.dialog.awt.WholeNumberTextField;
import ice.storm.Pilot;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.util.Enumeration;
import java.util.Vector;

public class PrintPreviewDialog extends Dialog implements WindowListener,
    ActionListener, ItemListener, Runnable {
  /**
   * Created anew in setGUI each time the dialog is shown; it keeps its own printer reference, so
   * each printer swap is followed by setPrinter.
   */
  private PrintComponent printPreviewComponent;

  private Button firstPageButton;
  private Button lastPageButton;
  private Button nextPageButton;
  private Button previousPageButton;
  private Button portraitButton;
  private Button landscapeButton;
  private WholeNumberTextField pageNumberTextField;
  private Label pageTotalLabel;
  private Button printButton;
  private Button pageSetupButton;
  private Choice scaleChoice;
  private Choice frameChoice;
  private Button closeButton;

  /**
   * Made by the current viewport's pilot and replaced on a frame change, a page setup, and after
   * printing; stays null when no printer could be created.
   */
  private StormPrinter printer;
  private StormPageFormat stormPageFormat;
  private Thread printerThread;
  private Frame parentFrame;
  /**
   * Leaf viewports from getViewports; their positions match the frameChoice items and the format's
   * selected viewport index.
   */
  private Vector viewports;
  private Viewport currentViewPort;
  private Viewport mainViewport;

  /**
   * Layout width of the unscaled content, the divisor of every fit-to-width scale.
   */
  private double originalLayoutWidth = 0.0;
  private double scale = 1.0;
  /**
   * Zoom factors in the same order as the first thirteen scaleChoice items; index 7 is 1.0, the
   * default selection.
   */
  private double[] scaleLevels = {0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.25,
      1.50, 1.75, 2.0, 3.0};

  /**
   * Zero-based page that PrintComponent paints; the text field shows pageIndex + 1.
   */
  private int pageIndex = 0;
  /**
   * Pixels added to the page width and height when sizing PrintComponent, leaving gray space
   * around the paper.
   */
  private int pagePadding = 25;

  private ScrollContainer scrollContainer;

  public PrintPreviewDialog(Frame parent, Viewport viewport,
      StormPageFormat stormPageFormat) {
    super(parent, "Print preview ", true);

    // Creates a clone of the StormPageFormat, this is then used in all conversations
    // with this class, finally returned when dialog is closed.

    this.stormPageFormat = (StormPageFormat)stormPageFormat.clone();
    parentFrame = parent;
    mainViewport = viewport;
    // getViewports returns at least the viewport itself, so element 0 below exists.
    viewports = getViewports(viewport.findViewportByName(viewport.getId()));
    currentViewPort = (Viewport)viewports.elementAt(0);
    // The decoration is applied to the first leaf with the private copy, not with the caller's
    // format.
    PageSetupDialog.refreshPageDecoration(currentViewPort, this.stormPageFormat);
    setTitle("Print preview - " + getDocumentTitle(mainViewport));
    addWindowListener(this);

    // If the pilot is null or cannot create a printer, printer stays null and the dialog is not
    // shown (see setVisible).
    try {
      printer = currentViewPort.getPilot().createPrinter();
    } catch (NullPointerException e) {
      Debug.trace("Pilot does not support property " + e);
      return;
    } finally {
      if (printer != null) {
        // Read here because fit-to-width compares the layout width with the imageable width.
        originalLayoutWidth = printer.getDimension().width;

        // Example: layout width 800 and imageable width 500 give scale = 500 / 800 = 0.625; a 400
        // wide layout is not wider, so the scale is reset to 1.0.
        if (stormPageFormat.isScaleToFitEnabled()
            && (originalLayoutWidth > stormPageFormat.getImageableWidth())) {
          scale = (1.0 / originalLayoutWidth)
              * this.stormPageFormat.getImageableWidth();
          this.stormPageFormat.setScaleToFitEnabled(true);
          this.stormPageFormat.setScale(scale);
        } else if (stormPageFormat.isScaleToFitEnabled()) {
          this.stormPageFormat.setScale(1.0);
        }

        // Every later change to the copy in this class is followed by another setStormPageFormat
        // call.
        printer.setStormPageFormat(this.stormPageFormat);
      }
    }
  }

  /**
   * Called from setVisible(true) on each show; it needs a non-null printer for the page count and
   * the preview component.
   */
  private void setGUI() {
    this.addWindowListener(this);
    closeButton = new Button("Close");
    closeButton.addActionListener(this);
    firstPageButton = new Button("|<");
    firstPageButton.addActionListener(this);
    lastPageButton = new Button(">|");
    lastPageButton.addActionListener(this);
    nextPageButton = new Button(">");
    nextPageButton.addActionListener(this);
    previousPageButton = new Button("<");
    previousPageButton.addActionListener(this);
    printButton = new Button("Print");
    printButton.addActionListener(this);
    pageSetupButton = new Button("Page Setup");
    pageSetupButton.addActionListener(this);
    portraitButton = new Button("Portrait");
    portraitButton.addActionListener(this);
    landscapeButton = new Button("Landscape");
    landscapeButton.addActionListener(this);
    scaleChoice = new Choice();
    scaleChoice.add("30%");
    scaleChoice.add("40%");
    scaleChoice.add("50%");
    scaleChoice.add("60%");
    scaleChoice.add("70%");
    scaleChoice.add("80%");
    scaleChoice.add("90%");
    scaleChoice.add("100%");
    scaleChoice.add("125%");
    scaleChoice.add("150%");
    scaleChoice.add("175%");
    scaleChoice.add("200%");
    scaleChoice.add("300%");
    // "Fit to Width" sits at index scaleLevels.length, which getScaleChoice treats as its
    // out-of-range fit case.
    scaleChoice.add("Fit to Width");

    // Index 7 is 100%, matching scaleLevels[7] = 1.0.
    scaleChoice.select(7);
    scaleChoice.addItemListener(this);
    frameChoice = new Choice();

    // One item per leaf viewport in list order, so a frameChoice index is also a viewports index.
    Enumeration frames = viewports.elements();

    while (frames.hasMoreElements()) {
      Viewport tmp = (Viewport)frames.nextElement();

      frameChoice.addItem("Frame " + tmp.getName());
    }

    frameChoice.addItemListener(this);
    // Pressing Enter in this field fires actionPerformed, which range-checks the number.
    pageNumberTextField = new WholeNumberTextField(pageIndex + 1, 5, 3);
    pageNumberTextField.addActionListener(this);
    pageTotalLabel = new Label(" of " + printer.getPageCount());

    // Setup control panel

    Panel controlPanel = new Panel();

    // The frame selector is shown only when there is more than one leaf viewport.
    if (viewports.size() > 1) {
      controlPanel.add(frameChoice);
    }

    controlPanel.add(printButton);
    controlPanel.add(pageSetupButton);
    controlPanel.add(firstPageButton);
    controlPanel.add(previousPageButton);
    controlPanel.add(pageNumberTextField);
    controlPanel.add(pageTotalLabel);
    controlPanel.add(nextPageButton);
    controlPanel.add(lastPageButton);
    controlPanel.add(scaleChoice);
    controlPanel.add(portraitButton);
    controlPanel.add(landscapeButton);
    printPreviewComponent = new PrintComponent(this, printer);

    printPreviewComponent = new PrintComponent(this, printer);

    // PrintComponent.paint calls back into this container's updateScrollbars.
    scrollContainer = new ScrollContainer();
    scrollContainer.setBackground(Color.gray);
    scrollContainer.init(printPreviewComponent);

    setLayout(new BorderLayout());
    add(controlPanel, BorderLayout.NORTH);
    add(scrollContainer, BorderLayout.CENTER);
    setSize(750, 600);

    // The dialog opens 10 pixels right of and below the parent frame's corner.
    Point pp = parentFrame.getLocation();
    setLocation((pp.x + 10), (pp.y + 10));
    // Runs last so the zoom choice reflects the format set up in the constructor; with fit enabled
    // it selects "Fit to Width" and recomputes the scale.
    setScaleComboBoxSelection();
  }

  /**
   * Recursive method to pick up all the leaf viewports under and including the passed
   * Viewport.
   */
  private Vector getViewports(Viewport viewport) {
    Vector viewports = new Vector();

    // Depth-first over the children, so leaves come out in sibling order.
    for (Viewport childViewport = viewport.getFirstChild();
        childViewport != null; childViewport = childViewport.getNextSibling()) {
      Enumeration childViews = getViewports(childViewport).elements();

      while (childViews.hasMoreElements()) {
        viewports.addElement(childViews.nextElement());
      }
    }

    // Example: a viewport with two childless children yields those two; a childless viewport
    // yields itself.
    if (viewports.isEmpty()) {
      viewports.addElement(viewport);
    }

    return viewports;
  }

  /**
   * The title suffix depends on the pilot type: the HTML pilot gives the viewport name, text and
   * image pilots give fixed labels, and any other pilot an empty string.
   */
  private String getDocumentTitle(Viewport viewport) {
    Pilot tmp = viewport.getPilot();

    if (tmp instanceof ThePilot) {
      return viewport.getName();
    } else if (tmp instanceof ice.pilots.text.ThePilot) {
      return "Text Pilot";
    } else if (tmp instanceof ice.pilots.image.ThePilot) {
      return "Image Pilot";
    } else {
      return "";
    }
  }

  /**
   * Switches the preview to another leaf viewport and starts again at its first page.
   */
  private void setNewPreviewViewport(int viewportIndex) {
    pageIndex = 0;
    currentViewPort = (Viewport)viewports.elementAt(viewportIndex);
    // The old printer is disposed before its field is overwritten.
    printer.dispose();
    printer = currentViewPort.getPilot().createPrinter();
    // Must be read from the new printer before getScaleChoice, so fit-to-width uses the new
    // content's width.
    originalLayoutWidth = printer.getDimension().width;
    stormPageFormat.setScale(getScaleChoice(scaleChoice.getSelectedIndex()));
    // Recorded so run prints this frame when the format asks for the selected frame only.
    stormPageFormat.setSelectedViewportIndex(viewportIndex);

    printer.setStormPageFormat(stormPageFormat);

    // hand the printer over to the component
    printPreviewComponent.setPrinter(printer);
    scrollContainer.repaint();
  }

  /**
   * Indices inside scaleLevels pick a fixed zoom and turn fit off. Any other index means "Fit to
   * Width": fit is turned on and scale shrinks only when the layout is wider than the imageable
   * area, otherwise it is 1.0.
   */
  private double getScaleChoice(int index) {
    // The fixed-zoom branch leaves the scale field unchanged; for example index 8 returns 1.25 and
    // turns fit off.
    if ((index >= 0) && (index < scaleLevels.length)) {
      stormPageFormat.setScaleToFitEnabled(false);

      return scaleLevels[index];
    } else {
      stormPageFormat.setScaleToFitEnabled(true);

      if ((originalLayoutWidth > stormPageFormat.getImageableWidth())) {
        scale = ((1.0 / originalLayoutWidth)
            * stormPageFormat.getImageableWidth());
      } else {
        scale = 1.0;
      }
    }

    return scale;
  }

  /**
   * Blocks while the modal dialog is open and then returns the edited copy; without a printer the
   * dialog is never shown and the copy returns unchanged.
   */
  public StormPageFormat showDialog() {
    setVisible(true);

    return stormPageFormat;
  }

  /**
   * A null printer is skipped, since the constructor can leave it unset.
   */
  public void dispose() {
    if (printer != null)
      printer.dispose();

    super.dispose();
  }

  /**
   * The GUI is built lazily here and depends on printer; without one (the pilot cannot print)
   * the dialog is not shown.
   */
  public void setVisible(boolean visible) {
    if (visible) {
      if (printer == null)
        return;
      setGUI();

      printPreviewComponent.repaint();
    }

    super.setVisible(visible);
  }

  /**
   * Run method for printing, on the event thread (see printPage)
   *
   */
  public void run() {
    // Returns null when the user cancels the platform print dialog, and then nothing is printed or
    // rebuilt.
    PrintJob printJob = Toolkit.getDefaultToolkit().getPrintJob(parentFrame,
        "ICEBrowser", null);

    if (printJob != null) {
      // Only SELECTED_FRAME and ALL_FRAMES print; any other value prints nothing but still
      // rebuilds the preview printer below.
      if (stormPageFormat.getFramePrintFormat() == StormPageFormat.SELECTED_FRAME) {
        Viewport viewport = (Viewport)viewports.elementAt(stormPageFormat.getSelectedViewportIndex());

        PageSetupDialog.refreshPageDecoration(viewport, stormPageFormat);

        // The print job's page size and orientation replace the preview's, so the fit-to-width
        // scale is recomputed against the real paper.
        Dimension printSize = printJob.getPageDimension();

        stormPageFormat.setOrientation(printSize);
        stormPageFormat.setPageSize(new PointUnit(printSize.getSize().width),
            new PointUnit(printSize.getSize().height));

        if (stormPageFormat.isScaleToFitEnabled()
            && (originalLayoutWidth > stormPageFormat.getImageableWidth())) {
          scale = ((1.0 / originalLayoutWidth) * stormPageFormat.getImageableWidth());
          stormPageFormat.setScaleToFitEnabled(true);
          stormPageFormat.setScale(scale);
        } else if (stormPageFormat.isScaleToFitEnabled()) {
          stormPageFormat.setScale(1.0);
        }

        printer.setStormPageFormat(stormPageFormat);

        // Each getGraphics call gives the next page of the job, and disposing it finishes that
        // page.
        for (int i = 0; i < printer.getPageCount(); i++) {
          Graphics g = printJob.getGraphics();
          printer.printPage(g, i);
          g.dispose();
        }

        printJob.end();
      } else if (stormPageFormat.getFramePrintFormat() == StormPageFormat.ALL_FRAMES) {
        for (int j = 0; j < viewports.size(); j++) {
          Viewport tmpViewport = (Viewport)viewports.elementAt(j);
          PageSetupDialog.refreshPageDecoration(tmpViewport, stormPageFormat);
          // Each frame gets its own printer, disposed after its pages; originalLayoutWidth is
          // overwritten per frame.
          printer = tmpViewport.getPilot().createPrinter();

          Dimension printSize = printJob.getPageDimension();

          stormPageFormat.setOrientation(printSize);
          stormPageFormat.setPageSize(new PointUnit(printSize.getSize().width),
              new PointUnit(printSize.getSize().height));
          originalLayoutWidth = printer.getDimension().width;

          if (stormPageFormat.isScaleToFitEnabled()
              && (originalLayoutWidth > stormPageFormat.getImageableWidth())) {
            scale = ((1.0 / originalLayoutWidth) * stormPageFormat.getImageableWidth());
            stormPageFormat.setScaleToFitEnabled(true);
            stormPageFormat.setScale(scale);
          } else if (stormPageFormat.isScaleToFitEnabled()) {
            stormPageFormat.setScale(1.0);
          }

          printer.setStormPageFormat(stormPageFormat);

          for (int i = 0; i < printer.getPageCount(); i++) {
            Graphics g = printJob.getGraphics();
            printer.printPage(g, i);
            g.dispose();
          }

          printer.dispose();
        }
        printJob.end();
      }

      // The printer field may now hold a disposed frame printer, so a new preview printer is made
      // for the current viewport.
      PageSetupDialog.refreshPageDecoration(currentViewPort, stormPageFormat);

      printer = currentViewPort.getPilot().createPrinter();
      printer.setStormPageFormat(stormPageFormat);
      printPreviewComponent.setPrinter(printer);
      printPreviewComponent.repaint();
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == closeButton) {
      setVisible(false);
      dispose();
    } else if (e.getSource() == nextPageButton) {
      // Starts from the printer's own index rather than the pageIndex field.
      pageIndex = printer.getPageIndex();
      pageIndex++;
      printer.setPageIndex(pageIndex);
      scrollContainer.repaint();
    } else if (e.getSource() == previousPageButton) {
      pageIndex = printer.getPageIndex();
      pageIndex--;
      printer.setPageIndex(pageIndex);
      scrollContainer.repaint();
    } else if (e.getSource() == firstPageButton) {
      pageIndex = 0;
      printer.setPageIndex(pageIndex);
      scrollContainer.repaint();
    } else if (e.getSource() == lastPageButton) {
      // The last page is count - 1.
      pageIndex = printer.getPageCount() - 1;
      printer.setPageIndex(pageIndex);
      scrollContainer.repaint();
    } else if (e.getSource() == printButton) {
      printPage();
    } else if (e.getSource() == pageNumberTextField) {
      int value = pageNumberTextField.getValue();

      // Out-of-range numbers are ignored; updateNavigationText at the end resets the field to the
      // shown page.
      if (value >= 1 && value <= printer.getPageCount()) {
        pageIndex = value - 1;
        printer.setPageIndex(pageIndex);
        scrollContainer.repaint();
      }
    } else if (e.getSource() == portraitButton) {
      // Portrait is skipped when already set, while the landscape branch always reapplies.
      if (stormPageFormat.getOrientation() != PageFormat.PORTRAIT) {
        stormPageFormat.setOrientation(PageFormat.PORTRAIT);
        // The orientation changes the imageable width, so a fit-to-width scale must be recomputed.
        stormPageFormat.setScale(getScaleChoice(scaleChoice.getSelectedIndex()));
        printer.setStormPageFormat(stormPageFormat);
        pageIndex = 0;

        // Resizing to page plus padding lets the scroll container follow the new page shape.
        printPreviewComponent.setSize(
            (int)stormPageFormat.getPageWidth() + pagePadding,
            (int)stormPageFormat.getPageHeight() + pagePadding);
        scrollContainer.repaint();
      }
    } else if (e.getSource() == landscapeButton) {
      stormPageFormat.setOrientation(PageFormat.LANDSCAPE);
      stormPageFormat.setScale(getScaleChoice(scaleChoice.getSelectedIndex()));
      printer.setStormPageFormat(stormPageFormat);
      pageIndex = 0;
      printPreviewComponent.setPrinter(printer);
      printPreviewComponent.setSize(
          (int)stormPageFormat.getPageWidth() + pagePadding,
          (int)stormPageFormat.getPageHeight() + pagePadding);
      scrollContainer.repaint();
    } else if (e.getSource() == pageSetupButton) {
      PageSetupDialog pageSetup = new PageSetupDialog(parentFrame,
          mainViewport, stormPageFormat);

      // The page setup dialog is modal, and its returned format replaces the field before the
      // preview printer is rebuilt for its selected viewport.
      stormPageFormat = pageSetup.showDialog();

      setScaleComboBoxSelection();
      frameChoice.select(stormPageFormat.getSelectedViewportIndex());
      setNewPreviewViewport(frameChoice.getSelectedIndex());
      PageSetupDialog.refreshPageDecoration(currentViewPort, stormPageFormat);
      printer.setStormPageFormat(stormPageFormat);
      printPreviewComponent.setPrinter(printer);
      printPreviewComponent.setSize(
          (int)stormPageFormat.getPageWidth() + pagePadding,
          (int)stormPageFormat.getPageHeight() + pagePadding);
      scrollContainer.repaint();
    }

    updateNavigationText();
  }

  public void itemStateChanged(ItemEvent e) {
    if (e.getSource() == scaleChoice) {
      // The view returns to page one after a zoom change.
      scale = getScaleChoice(scaleChoice.getSelectedIndex());
      stormPageFormat.setScale(scale);
      printer.setStormPageFormat(stormPageFormat);
      pageIndex = 0;
      updateNavigationText();
    } else if (e.getSource() == frameChoice) {
      // Rebuilds the printer for the chosen frame, then refreshes that frame's decoration.
      setNewPreviewViewport(frameChoice.getSelectedIndex());
      PageSetupDialog.refreshPageDecoration(currentViewPort, stormPageFormat);
    }

    scrollContainer.repaint();
  }

  private void printPage() {
    // Printing runs later on the event thread, which alone uses the printer and the format that
    // the preview shows.
    EventQueue.invokeLater(this);
  }

  private void updateNavigationText() {
    pageNumberTextField.setValue(printer.getPageIndex() + 1);
    pageTotalLabel.setText(" of " + printer.getPageCount());
  }

  /**
   * Exact double equality: a stored scale of 0.75 matches no level, so 100% is selected and the
   * format is reset to 1.0.
   */
  private void setScaleComboBoxSelection() {
    if (!stormPageFormat.isScaleToFitEnabled()) {
      double scale = stormPageFormat.getScale();

      boolean found = false;

      for (int i = 0; i < scaleLevels.length; i++) {
        if (scale == (scaleLevels[i])) {
          scaleChoice.select(i);
          found = true;

          break;
        }
      }

      if (!found) {
        scaleChoice.select(7);
        stormPageFormat.setScale(1.0);
      }
    } else {
      // Index 13 is the extra "Fit to Width" item; getScaleChoice(13) recomputes the scale field
      // from the current layout width.
      scaleChoice
          .select(scaleLevels.length); // extra element called "Fit to Width"
      getScaleChoice(scaleLevels.length);
    }
  }

  /**
   * Closing the window behaves like the Close button.
   */
  public void windowClosing(WindowEvent e) {
    setVisible(false);
    dispose();
  }

  public void windowClosed(WindowEvent ev) {
  }

  public void windowOpened(WindowEvent ev) {
  }

  public void windowIconified(WindowEvent ev) {
  }

  public void windowDeiconified(WindowEvent ev) {
  }

  public void windowActivated(WindowEvent ev) {
  }

  public void windowDeactivated(WindowEvent ev) {
  }

  /**
   * Component that renders the current page of the preview.
   *
   */
  static class PrintComponent extends Component {
    private StormPrinter printer;
    private StormPageFormat pageFormat;
    private final PrintPreviewDialog dialog;

    PrintComponent(PrintPreviewDialog dialog, StormPrinter p) {
      this.dialog = dialog;
      printer = p;
      // The format comes from the printer, so the size and drawing follow whatever format that
      // printer holds.
      pageFormat = p.getStormPageFormat();
      this.setSize((int)pageFormat.getPageWidth() + dialog.pagePadding,
          (int)pageFormat.getPageHeight() + dialog.pagePadding);
    }

    public void setPrinter(StormPrinter p) {
      printer = p;
      pageFormat = p.getStormPageFormat();
      this.repaint();
    }

    /**
     * The size is recomputed on each call, so it always equals the page size plus padding.
     */
    public Dimension getSize() {
      this.setSize(new Dimension(
          (int)pageFormat.getPageWidth() + dialog.pagePadding,
          (int)pageFormat.getPageHeight() + dialog.pagePadding));

      return super.getSize();
    }

    //
    // Paints the current page centered, with its imageable area and a drop shadow.
    //
    public void paint(Graphics g) {
      // Scrollbars are updated first so their range matches the current page size.
      dialog.scrollContainer.updateScrollbars();

      Dimension componentSize = getSize();
      double x = 0.0;
      double y = 0.0;

      // Example: page width 600 and component width 625 give x = 12.5, drawn at 12.
      if (pageFormat.getPageWidth() < componentSize.width)
        x = (componentSize.width - pageFormat.getPageWidth()) / 2;

      if (pageFormat.getPageHeight() < componentSize.height)
        y = (componentSize.height - pageFormat.getPageHeight()) / 2;

      // paint paper white
      g.setColor(Color.white);
      g.fillRect((int)x, (int)y, (int)pageFormat.getPageWidth(),
          (int)pageFormat.getPageHeight());

      // Graphics.create translates and clips, so the printer draws in page coordinates starting at
      // the paper's top-left corner.
      Graphics gg = g.create((int)x, (int)y, (int)pageFormat.getPageWidth(),
          (int)pageFormat.getPageHeight());
      printer.printPage(gg, dialog.pageIndex);
      gg.dispose();
      g.setColor(Color.lightGray);
      // The light gray rectangle marks the imageable area, placed at the left and top margins.
      g.drawRect((int)(x + pageFormat.getMargin(StormPageFormat.LEFT)),
          (int)(y + pageFormat.getMargin(StormPageFormat.TOP)),
          (int)pageFormat.getImageableWidth(),
          (int)pageFormat.getImageableHeight());

      int shadowsize = 3;
      g.setColor(Color.black);
      g.drawRect(
          (int)x, (int)y, (int)pageFormat.getPageWidth(),
          (int)pageFormat.getPageHeight());

      // The shadow is a 3 pixel strip down the right edge, starting 3 pixels lower, and another
      // along the bottom, starting 3 pixels to the right.
      g.fillRect((int)(x + pageFormat.getPageWidth()), (int)(y + shadowsize),
          shadowsize, (int)pageFormat.getPageHeight());
      g.fillRect((int)(x + shadowsize), (int)(y + pageFormat.getPageHeight()),
          (int)pageFormat.getPageWidth() - shadowsize, shadowsize);
    }
  }
}
