import java.awt.Component;

/**
 * Extend Component class for MediaTracker
 */
class TrackerComponent extends Component {
}
